/*
 * A Subscriber whose handler feeds each incoming message to the generator and passes the result to
 * publish; the private plus operator builds that handler during the superclass constructor call.
 */
package io.github.cylalio.moka.dsl.internal

import io.github.cylalio.moka.MessageHandler
import io.github.cylalio.moka.Publish
import io.github.cylalio.moka.Subscribe
import io.github.cylalio.moka.Subscriber
import io.github.cylalio.moka.dsl.MessageHandlerGenerator

internal class ForwardingSubscriber<In : Any, Out : Any>(
  name: String,
  onClose: () -> Unit,
  messageHandlerGenerator: MessageHandlerGenerator<In, Out>,
  subscribe: Subscribe<In>,
  internal val publish: Publish<Out>,
) : Subscriber<In>(name, onClose, publish + messageHandlerGenerator, subscribe) {
  companion object {
    /** Creates a forwarding [MessageHandler] that publishes the result of a [MessageHandlerGenerator]. */
    private operator fun <In, Out : Any> Publish<Out>.plus(messageHandlerGenerator: MessageHandlerGenerator<In, Out>) =
      object : MessageHandler<In> {
        // this@plus names the Publish receiver, which is called as a function on the value the
        // generator returns.
        override suspend fun handle(message: In) = this@plus(messageHandlerGenerator.handle(message))
      }
  }
}
