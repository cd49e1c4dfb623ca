/*
 * Gathers settings for a subscriber; each property uses a notNull delegate, so reading it before
 * onMessage, deserialize or a subscribeTo assignment throws IllegalStateException.
 */
package io.github.cylalio.moka

import kotlin.properties.Delegates

public abstract class SubscriberBuilder<T: Any> internal constructor(): MessagingComponentBuilder() {
    public var subscribeTo: String by Delegates.notNull()
    protected var messageHandler: MessageHandler<T> by Delegates.notNull()
    protected var deserializer: Deserializer<T> by Delegates.notNull()

    public fun onMessage(messageHandler: MessageHandler<T>) {
        this.messageHandler = messageHandler
    }

    public fun deserialize(deserializer: Deserializer<T>) {
        this.deserializer = deserializer
    }
}
