/*
 * Collects a component's destination name, message handler and input and output converters for an
 * abstract builder whose subclasses read them. Each is a notNull delegate, so reading one before
 * it is set throws IllegalStateException, and a later setter call replaces the earlier value.
 */
package io.github.cylalio.moka

import java.util.function.Function
import kotlin.properties.Delegates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow
import org.reactivestreams.Publisher

abstract class SendingReceiverBuilder<In, Out> : MessagingComponentBuilder() {

  var sendTo by Delegates.notNull<String>()

  protected var generatingMessageHandler: GeneratingMessageHandler<In, Out> by Delegates.notNull()

  protected var deserializer: Deserializer<In> by Delegates.notNull()

  protected var serializer: Serializer<Out> by Delegates.notNull()

  fun onMessage(
    generatingMessageHandler: GeneratingMessageHandler<In, Out>,
  ) {
    this.generatingMessageHandler = generatingMessageHandler
  }

  fun onMessage(messageToPublisherFunction: Function<in In, Publisher<out Out>>) {
    // Adapts a Reactive Streams Publisher into a Flow, so both onMessage overloads store the same
    // handler type.
    this.generatingMessageHandler = object : GeneratingMessageHandler<In, Out> {
      override suspend fun handle(message: In): Flow<Out> =
        messageToPublisherFunction.apply(message).asFlow()
    }
  }

  fun deserialize(deserializer: Deserializer<In>) {
    this.deserializer = deserializer
  }

  fun serialize(serializer: Serializer<Out>) {
    this.serializer = serializer
  }
}
