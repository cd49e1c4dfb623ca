/*
 * Holds a forwarding subscriber's settings as two destination names, a handler generator and a
 * deserializer for In and a serializer for Out, which subclasses read when building.
 */
package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.Deserializer
import io.github.cylalio.moka.MessagingComponentBuilder
import io.github.cylalio.moka.Serializer
import kotlin.properties.Delegates

public abstract class ForwardingSubscriberBuilder<In, Out> : MessagingComponentBuilder() {

    /**
     * A Delegates.notNull property throws IllegalStateException if read before it is assigned.
     */
    public var subscribeTo: String by Delegates.notNull()

    public var publishTo: String by Delegates.notNull()

    /**
     * Protected, so callers set it only through onMessage.
     */
    protected var messageHandlerGenerator: MessageHandlerGenerator<In, Out> by Delegates.notNull()

    public fun onMessage(messageHandlerGenerator: MessageHandlerGenerator<In, Out>) {
        this.messageHandlerGenerator = messageHandlerGenerator
    }

    protected var deserializer: Deserializer<In> by Delegates.notNull()

    public fun deserialize(deserializer: Deserializer<In>) {
        this.deserializer = deserializer
    }

    protected var serializer: Serializer<Out> by Delegates.notNull()

    public fun serialize(serializer: Serializer<Out>) {
        this.serializer = serializer
    }
}
