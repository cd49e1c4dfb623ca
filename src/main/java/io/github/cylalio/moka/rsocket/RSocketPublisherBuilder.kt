/*
 * Builds a Publisher that sends its generated messages on its schedule through an RSocketPublish
 * to the configured topic.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.Publisher
import io.github.cylalio.moka.PublisherBuilder

/** Build a [MessagingComponent] that publishes messages to RSocket. */
public class RSocketPublisherBuilder<T : Any> : PublisherBuilder<T>() {

  override fun build(): MessagingComponent {
    val publish = RSocketPublish(name, serializer, publishTo)
    // The publish is added to the builder's close action.
    return Publisher(name, close + publish, schedule, messageGenerator, publish)
  }
}
