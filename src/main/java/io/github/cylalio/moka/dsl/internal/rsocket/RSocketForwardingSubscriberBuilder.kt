package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.dsl.ForwardingSubscriberBuilder
import io.github.cylalio.moka.dsl.internal.ForwardingSubscriber
import io.github.cylalio.moka.rsocket.RSocketSubscribe

/**
 * [ForwardingSubscriberBuilder] that uses the RSocket protocol for communicating with an upstream publisher and a
 * downstream subscriber.
 */
internal class RSocketForwardingSubscriberBuilder<In : Any, Out : Any> :
  ForwardingSubscriberBuilder<In, Out>() {
  override fun build(): MessagingComponent {
    // One RSocketPublish instance is both the outbound sink and a close action, so it is released
    // along with the component.
    val publish = RSocketPublish(serializer, publishTo)
    return ForwardingSubscriber(
      name,
      close + publish,
      messageHandlerGenerator,
      RSocketSubscribe(name, deserializer, subscribeTo),
      publish
    )
  }
}
