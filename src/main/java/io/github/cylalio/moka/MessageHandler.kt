package io.github.cylalio.moka

/**
 * Handles each message that a [Subscriber] receives.
 */
public fun interface MessageHandler<in T> {
  public suspend fun handle(message: T)
}
