/*
 * Wraps an RSocket publish and an RSocket subscribe, both named after the builder, into a
 * ForwardingSubscriber with the generated message handler, passing the subscribe as input and the
 * publish as output.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.ForwardingSubscriber
import io.github.cylalio.moka.ForwardingSubscriberBuilder
import io.github.cylalio.moka.MessagingComponent

/** Build a [MessagingComponent] that both subscribes to and republishes messages received over RSocket. */
public class RSocketForwardingSubscriberBuilder<In : Any, Out : Any> :
    ForwardingSubscriberBuilder<In, Out>() {

  override fun build(): MessagingComponent {
    val publish = RSocketPublish(name, serializer, publishTo)
    val subscribe = RSocketSubscribe(name, deserializer, subscribeTo)
    // The close argument joins the builder's close with the publish, whose own close does nothing.
    return ForwardingSubscriber(
        name,
        close + publish,
        messageHandlerGenerator,
        subscribe,
        publish)
  }
}
