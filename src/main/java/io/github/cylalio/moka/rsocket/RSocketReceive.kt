/*
 * Runs one RSocket server per process that accepts fire-and-forget payloads from connections whose
 * setup passes a token check, and broadcasts them through a shared flow. Each RSocketReceive
 * instance subscribes to that flow, keeps only payloads whose routing metadata equals its name,
 * and deserializes them into messages. Counters tagged with the name track routed payloads and
 * successful deserializations, and data() reports both.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.Deserializer
import io.github.cylalio.moka.Envs
import io.github.cylalio.moka.Metrics
import io.github.cylalio.moka.Receive
import io.github.cylalio.moka.closeOnShutdown
import io.github.cylalio.moka.internal.data.MessagingData
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Tags
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.SocketAcceptor
import io.rsocket.core.RSocketServer
import io.rsocket.micrometer.MicrometerDuplexConnectionInterceptor
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.publisher.Hooks
import reactor.core.publisher.Mono

private val logger = KotlinLogging.logger {}

@OptIn(ExperimentalCoroutinesApi::class)
class RSocketReceive<T : Any>(
    private val name: String,
    private val deserializer: Deserializer<out T>,
) : Receive<T> {

    private val tag = Tag.of("rsocket-receive", name)

    /**
     * Counts only payloads that passed the routing filter, so its value is never below
     * messageCounter's.
     */
    private val payloadCounter = Metrics.meterRegistry.counter("received-payloads", Tags.of(tag))
    private val messageCounter = Metrics.meterRegistry.counter("deserialized-messages", Tags.of(tag))

    /**
     * Receive the payloads routed to [name] from the [sharedFlow] and deserialize them into messages.
     */
    override fun invoke(): Flow<T> =
        sharedFlow
            .map(Payload::copy)
            .filter {
                // A payload whose metadata can't be decoded is logged and filtered out instead of
                // failing the whole flow.
                runCatching { decodeRoutingMetadata(it) == name }
                    .onFailure { exception -> logger.error(exception) { "failed decode payload routing metadata" } }
                    .getOrDefault(false)
            }
            .cancellable()
            .onEach { payloadCounter.increment() }
            .mapNotNull {
                // Deserialization runs on Dispatchers.Default; a failing payload is logged and
                // turned into null, so mapNotNull skips it and the flow keeps going.
                runCatching { withContext(Dispatchers.Default) { deserializer.deserialize(it.sliceData().array()) } }
                    .onFailure { exception -> logger.error(exception) { "failed to deserialize payload" } }
                    .onSuccess { messageCounter.increment() }
                    .getOrNull()
            }

    /**
     * Failures are derived by difference: for example, 10 routed payloads with 7 deserialized give
     * 7 received and 3 failed.
     */
    override fun data() =
        MessagingData(
            receivedMessages = messageCounter.count().toInt(),
            failedReceives = (payloadCounter.count() - messageCounter.count()).toInt()
        )

    /**
     * Instances hold no resources of their own; the shared server is closed through the companion.
     */
    override fun close() {}

    companion object : Closeable {
        /**
         * With no subscribers, emitted payloads are dropped; once slow subscribers fill the 64
         * extra slots, emit suspends and delays completion of fireAndForget.
         */
        private val mutableSharedFlow =
            MutableSharedFlow<Payload>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
        private val sharedFlow = mutableSharedFlow.asSharedFlow()

        private val acceptor =
            SocketAcceptor { setup, _ ->
                mono {
                    // The setup is checked against the messaging token before a responder is
                    // returned.
                    setup.check(Envs.messagingToken)
                    object : RSocket {
                        // The mono completes after emit returns, and flatMap turns its Unit result
                        // into an empty Mono<Void>.
                        override fun fireAndForget(payload: Payload): Mono<Void> =
                            mono { mutableSharedFlow.emit(payload) }.flatMap { Mono.empty() }
                    }
                }
            }

        /**
         * Bound when the companion is first initialized and shared by every instance.
         */
        private val disposable: Disposable =
            RSocketServer.create(acceptor)
                .interceptors {
                    it.forConnection(
                        MicrometerDuplexConnectionInterceptor(
                            Metrics.meterRegistry,
                            Metrics.messagingApplicationTag
                        )
                    )
                }
                .bindNow(TransportInitializers.server())

        /**
         * The Reactor hook set here is global, so it affects the whole process, not only this
         * server.
         */
        init {
            // drop errors that can't be delivered to a subscriber
            Hooks.onErrorDropped { }

            // Registers the companion so the server is disposed at shutdown.
            closeOnShutdown(this)
        }

        override fun close() {
            // The guard makes repeated close calls do nothing once the server is disposed.
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }
}
