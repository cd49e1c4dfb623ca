package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.dsl.MessagingComponent
import io.github.cylalio.moka.dsl.SubscriberBuilder
import io.github.cylalio.moka.dsl.internal.Subscriber

/**
 * [SubscriberBuilder] that uses the RSocket protocol for communicating with a publisher.
 */
internal class RSocketSubscriberBuilder<T : Any> : SubscriberBuilder<T>() {
  /**
   * This builder has no outbound publish, so close is passed through as given.
   */
  override fun build(): MessagingComponent =
    Subscriber(
      name,
      close,
      messageHandler,
      RSocketSubscribe(deserializer, subscribeTo)
    )
}
