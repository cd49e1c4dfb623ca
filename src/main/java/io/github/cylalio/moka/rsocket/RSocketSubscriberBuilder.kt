package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.Subscriber
import io.github.cylalio.moka.SubscriberBuilder

/**
 * Build a [MessagingComponent] that passively subscribes to [Messages][Message] delivered over
 * RSocket.
 */
public class RSocketSubscriberBuilder<T : Any> : SubscriberBuilder<T>() {

  override fun build(): MessagingComponent {
    val subscribe = RSocketSubscribe(name, deserializer, subscribeTo)
    // Unlike the publishing builders, close is passed as is, and subscribe is not added to it.
    return Subscriber(name, close, messageHandler, subscribe)
  }
}
