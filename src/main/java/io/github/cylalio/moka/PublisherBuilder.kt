/*
 * Collects the settings a publisher needs: target name, schedule, message generator and
 * serializer. publish and serialize assign the two protected properties, which subclasses read.
 */
package io.github.cylalio.moka

import kotlin.properties.Delegates

/**
 * Each notNull property throws IllegalStateException if it is read before being assigned.
 */
public abstract class PublisherBuilder<T> : MessagingComponentBuilder() {

  public var publishTo: String by Delegates.notNull()
  public var schedule: Schedule by Delegates.notNull()
  /**
   * Declared with out T, so a generator of any subtype of T is accepted.
   */
  protected var messageGenerator: MessageGenerator<out T> by Delegates.notNull()
  protected var serializer: Serializer<in T> by Delegates.notNull()

  public fun publish(messageGenerator: MessageGenerator<out T>) {
    this.messageGenerator = messageGenerator
  }

  /**
   * Declared with in T, so a serializer for any supertype of T is accepted.
   */
  public fun serialize(serializer: Serializer<in T>) {
    this.serializer = serializer
  }
}
