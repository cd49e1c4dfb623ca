/*
 * Gives the DSL's top-level entry points: each function creates a concrete builder, runs the
 * caller's lambda with that builder as receiver, and returns what the builder produces. The
 * application entry uses a Ktor-based builder and calls check() before build(), while the three
 * component entries use RSocket-based builders and call build() directly. The type parameters only
 * type the builder and are inferred from calls made inside the lambda through @BuilderInference.
 */
package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.PublisherBuilder
import io.github.cylalio.moka.SubscriberBuilder
import io.github.cylalio.moka.dsl.internal.ktor.KtorMessagingApplicationBuilder
import io.github.cylalio.moka.dsl.internal.rsocket.RSocketForwardingSubscriberBuilder
import io.github.cylalio.moka.dsl.internal.rsocket.RSocketPublisherBuilder
import io.github.cylalio.moka.dsl.internal.rsocket.RSocketSubscriberBuilder

/**
 * Configure a messaging application.
 *
 * @see MessagingApplication
 */
public fun messagingApplication(initializer: MessagingApplicationBuilder.() -> Unit): MessagingApplication {
    val builder = KtorMessagingApplicationBuilder()
    builder.initializer()
    // check() runs only after the lambda has finished, so it sees every value the caller set.
    return builder.check().build()
}

/**
 * Configure a messaging component publisher.
 *
 * @see MessagingComponent
 */
public fun <T : Any> publisher(@BuilderInference initializer: PublisherBuilder<T>.() -> Unit): MessagingComponent {
    val builder = RSocketPublisherBuilder<T>()
    // The lambda runs before build(), so each setting is in place when the component is built.
    builder.initializer()
    return builder.build()
}

/**
 * Configure a messaging component subscriber.
 *
 * @see MessagingComponent
 */
public fun <T : Any> subscriber(@BuilderInference initializer: SubscriberBuilder<T>.() -> Unit): MessagingComponent {
    val builder = RSocketSubscriberBuilder<T>()
    builder.initializer()
    return builder.build()
}

/**
 * Configure a messaging component forwarding subscriber.
 *
 * @see MessagingComponent
 */
public fun <In : Any, Out : Any> forwardingSubscriber(@BuilderInference initializer: ForwardingSubscriberBuilder<In, Out>.() -> Unit): MessagingComponent {
    val builder = RSocketForwardingSubscriberBuilder<In, Out>()
    builder.initializer()
    return builder.build()
}
