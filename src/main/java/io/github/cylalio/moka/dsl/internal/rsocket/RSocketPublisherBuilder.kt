package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.Publisher
import io.github.cylalio.moka.PublisherBuilder

/**
 * [PublisherBuilder] that uses the RSocket protocol for communicating with a subscriber.
 */
internal class RSocketPublisherBuilder<T : Any> : PublisherBuilder<T>() {
  override fun build(): MessagingComponent {
    // The same publish instance sends messages and is appended to close, so shutdown releases it.
    val publish = RSocketPublish(serializer, publishTo)
    return Publisher(name, close + publish, schedule, messageGenerator, publish)
  }
}
