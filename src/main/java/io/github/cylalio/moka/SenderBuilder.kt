package io.github.cylalio.moka

import java.util.function.Supplier
import kotlinx.coroutines.reactive.asFlow
import org.reactivestreams.Publisher
import kotlin.properties.Delegates

/** Builder for producers. Describes how and when messages are sent. */
public sealed class SenderBuilder<T : Any> : MessagingComponentBuilder() {

  /** Defines which queue or topic messages will be sent to. */
  public var sendTo: String by Delegates.notNull()

  /** The schedule by which messages are sent. */
  public var schedule: Schedule by Delegates.notNull()

  /**
   * Reading this before either send overload is called throws IllegalStateException; a later send
   * replaces the earlier generator.
   */
  protected var messageGenerator: MessageGenerator<T> by Delegates.notNull()

  protected var serializer: Serializer<T> by Delegates.notNull()

  /**
   * Attaches a [message generator][MessageGenerator] to the [SenderBuilder], describing how
   * messages should be generated.
   */
  public fun send(messageGenerator: MessageGenerator<T>) {
    this.messageGenerator = messageGenerator
  }

  /**
   * Attaches a [message generator][MessageGenerator] to the [SenderBuilder] for sending messages
   * via a publisher, describing how messages should be generated.
   */
  public fun send(publisherSupplier: Supplier<Publisher<out T>>) {
    // The supplier is called only when the generator runs, not here, so each run gets a fresh
    // publisher adapted to a flow.
    this.messageGenerator = MessageGenerator { publisherSupplier.get().asFlow() }
  }

  /** Attaches a message [Serializer] to the [SenderBuilder] for the type [T]. */
  public fun serialize(serializer: Serializer<T>) {
    this.serializer = serializer
  }
}
