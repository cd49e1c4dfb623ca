package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.dsl.internal.Envs
import io.github.cylalio.moka.dsl.internal.Metrics
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Tag
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketServer
import io.rsocket.micrometer.MicrometerDuplexConnectionInterceptor
import java.io.Closeable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.publisher.Mono

private val logger = KotlinLogging.logger {}

/**
 * A shared [RSocketServer] primarily supporting the [RSocket.fireAndForget] interaction with
 * message broadcasting to subscribing coroutines according to the topic routing.
 *
 * Acts as the entry point for distributed messaging in the phases:
 * 1. Consume payload frames into a [MutableSharedFlow].
 * 2. Decode intended message topic from payload metadata.
 * 3. Multicast payloads to subscribing coroutines via [receive].
 *
 * @param serverTransportInitializer strategy to initialize a [ServerTransport]
 * @param meterRegistry the [MeterRegistry] to track connection specific metrics
 * @param tag the [Tag] to use to stratify metrics
 * @param token the setup payload authentication token
 */
internal class SharedRSocketServer(
    serverTransportInitializer: ServerTransportInitializer = ServerTransportInitializer.default,
    meterRegistry: MeterRegistry = Metrics.meterRegistry,
    tag: Tag = Tag.of("messaging-application", Envs.name),
    token: String = Envs.messagingToken,
) : Closeable {

    /** The internal [MutableSharedFlow] for distributing [Payload] data to subscriber(s). */
    private val mutableSharedFlow by lazy {
        // There is no replay, so payloads emitted while nothing collects are dropped. Once any
        // collector has 64 pending payloads, emit suspends until that collector catches up.
        MutableSharedFlow<Payload>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
    }

    /** The [Disposable] representing the running resources of the [RSocketServer]. */
    private val disposable: Disposable =
        serverTransportInitializer().let { transport ->
            RSocketServer.create { setupPayload, _ ->
                    setupPayload.check(token)

                    // RSocket handling the incoming requests
                    object : RSocket {
                            // The returned Mono completes only after emit returns, so a slow
                            // subscriber holds up each fire-and-forget frame. The flatMap turns
                            // the Mono<Unit> from mono into a Mono<Void>.
                            override fun fireAndForget(payload: Payload): Mono<Void> =
                                mono { mutableSharedFlow.emit(payload) }.flatMap { Mono.empty() }
                        }
                        .let { rSocket -> Mono.just(rSocket) }
                }
                // Track connection metrics using the interceptor and the meter registry
                .interceptors { registry ->
                    registry.forConnection(MicrometerDuplexConnectionInterceptor(meterRegistry, tag))
                }
                .bindNow(transport)
        }

    /**
     * Receive [Payload] data for messages published to a [topic].
     *
     * @param topic the topic to receive messages for
     * @return the [Flow] containing received payloads
     */
    fun receive(topic: String): Flow<Payload> {
        /** Defensively copies this [Payload] so each subscriber works on its own instance. */
        suspend fun Payload.acquire(): Payload =
            withContext(Dispatchers.Default) { copy() }

        /** Decodes routing metadata from this [Payload] to determine the topic it was published to. */
        suspend fun Payload.decode() =
            withContext(Dispatchers.Default) { decodeRoutingMetadata() }

        // Each collector subscribes separately and copies every payload, including those for other
        // topics, before filtering.
        return mutableSharedFlow
            .map { it.acquire() }
            // Only emit payloads that were routed to the topic
            .filter {
                try {
                    it.decode() == topic
                } catch (ex: Exception) {
                    // An undecodable payload is logged and skipped for this collector only, and
                    // the flow keeps running.
                    false.also { logger.error(ex) { "failed decode payload routing metadata" } }
                }
            }
            .buffer()
            .cancellable()
    }

    /** Release all server resources through [Disposable.dispose]. */
    override fun close() {
        // The guard makes close safe to call more than once.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }
}
