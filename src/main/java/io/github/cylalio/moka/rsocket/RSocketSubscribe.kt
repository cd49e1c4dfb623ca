/*
 * Receives messages for one topic from a single RSocket server shared by all instances. At class
 * initialization the companion binds the server and checks each connection's setup payload against
 * the messaging token. It emits every fire-and-forget payload into one shared flow. Each instance
 * copies the payloads, keeps those whose routing metadata equals its topic, and deserializes them
 * on the Default dispatcher, dropping failures. Two counters feed data(), and the server is
 * disposed when the companion closes.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.Deserializer
import io.github.cylalio.moka.Subscribe
import io.github.cylalio.moka.closeOnShutdown
import io.github.cylalio.moka.dsl.internal.Envs
import io.github.cylalio.moka.dsl.internal.Metrics
import io.github.cylalio.moka.internal.data.PublishSubscribeData
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Tags
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.SocketAcceptor
import io.rsocket.core.RSocketServer
import io.rsocket.micrometer.MicrometerDuplexConnectionInterceptor
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.publisher.Mono

private val logger = KotlinLogging.logger {}

/**
 * A [Subscribe] implementation receiving payloads for a topic from a shared RSocket server.
 */
public class RSocketSubscribe<T>(
    name: String,
    private val deserializer: Deserializer<out T>,
    override val topic: String,
) : Subscribe<T> {

    // Tags for current instance metrics.
    private val tag = Tag.of("rsocket-subscribe", name)
    /**
     * Counts payloads whose routing matched this topic, before deserialization.
     */
    private val payloadCounter = Metrics.meterRegistry.counter(
        "received-payloads",
        Tags.of(tag)
    )
    /**
     * Counts successful deserializations; data() reports payloadCounter minus this as received but
     * not deserialized.
     */
    private val messageCounter = Metrics.meterRegistry.counter(
        "deserialized-messages",
        Tags.of(tag)
    )

    /**
     * Every collector sees every payload of every topic, so each works on its own copy; payloads
     * whose routing metadata fails to decode are logged and dropped.
     */
    override operator fun invoke(): Flow<T> =
        sharedFlow.map { it.copy() }.filter { payload ->
            runCatching {
                payload.decodeRoutingMetadata() == topic
            }
                .onFailure { failure -> logger.error(failure) { "failed decode payload routing metadata" } }
                .getOrDefault(false)
        }.buffer().cancellable().onEach {
            payloadCounter.increment()
        }.mapNotNull { payload ->
            runCatching {
                withContext(Dispatchers.Default) {
                    // A payload that fails to deserialize is logged and dropped, counted in
                    // payloadCounter but not in messageCounter.
                    deserializer.deserialize(payload.sliceData().array())
                }
            }.onSuccess {
                messageCounter.increment()
            }.onFailure { failure ->
                logger.error(failure) { "failed to deserialize payload" }
            }.getOrNull()
        }

    /**
     * With 5 matched payloads and 4 deserialized messages, the last field is 1.
     */
    override fun data(): PublishSubscribeData = PublishSubscribeData(
        null,
        topic,
        null,
        messageCounter.count(),
        null,
        payloadCounter.count() - messageCounter.count(),
    )

    override fun close() {
        // Subscribe instances do not own global context so nothing to release.
    }

    // Static global context provides a shared RSocket subscriber instance to receive payloads.
    companion object : Closeable {
        /**
         * One flow for all instances; topic filtering happens per collector in invoke.
         */
        private val sharedFlow: SharedFlow<Payload>
        /**
         * Handle of the bound server, released in close().
         */
        private val disposable: Disposable

        init {
            // Hold up to 64 extra payloads for slow collectors, suspending emitters when full.
            val mutableSharedFlow = MutableSharedFlow<Payload>(
                extraBufferCapacity = 64,
                onBufferOverflow = BufferOverflow.SUSPEND,
            )
            sharedFlow = mutableSharedFlow.asSharedFlow()

            // The token check runs on the setup payload before the handler is returned for the
            // connection.
            val acceptor = SocketAcceptor { setupPayload, _ ->
                mono {
                    setupPayload.check(Envs.messagingToken)
                    object : RSocket {
                        override fun fireAndForget(payload: Payload): Mono<Void> =
                            mono { mutableSharedFlow.emit(payload) }.flatMap {
                                Mono.empty()
                            }
                    }
                }
            }
            // bindNow binds the server at once during companion initialization, that is, on the
            // first use of RSocketSubscribe.
            val transport = TransportInitializers.server()
            disposable = RSocketServer.create(acceptor).interceptors { interceptors ->
                interceptors.forConnection(
                    MicrometerDuplexConnectionInterceptor(
                        Metrics.meterRegistry,
                        Metrics.messagingApplicationTag,
                    )
                )
            }.bindNow(transport)

            closeOnShutdown()
        }

        override fun close() {
            // Checking isDisposed means repeated close calls dispose the server only once.
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

}
