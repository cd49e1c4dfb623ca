package io.github.cylalio.moka

import kotlinx.coroutines.flow.Flow

/**
 * Generates the messages that a [Publisher] publishes on each run.
 */
public fun interface MessageGenerator<out T> {
  public suspend fun generate(): Flow<T>
}
