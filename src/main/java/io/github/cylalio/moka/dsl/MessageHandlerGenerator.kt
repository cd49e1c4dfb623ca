package io.github.cylalio.moka.dsl

import kotlinx.coroutines.flow.Flow

/**
 * Turns each received message into the messages that a forwarding subscriber publishes.
 */
public fun interface MessageHandlerGenerator<in In, out Out> {
    public suspend fun handle(message: In): Flow<Out>
}
