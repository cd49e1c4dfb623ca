package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.Subscriber
import io.github.cylalio.moka.SubscriberBuilder
import io.github.cylalio.moka.rsocket.RSocketSubscribe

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
      RSocketSubscribe(name, deserializer, subscribeTo)
    )
}
