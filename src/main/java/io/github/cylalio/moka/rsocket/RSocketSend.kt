/*
 * Sends each message in a flow to every client connected for one topic name. Each message is
 * serialized into a payload, and each client gets its own copy, sent fire-and-forget on the IO
 * dispatcher. The caller waits until all sends finish. A cache in the companion, shared by all
 * senders, resolves hostnames for a name, connects one client per hostname, and disposes of
 * clients when they expire or are invalidated. Two counters compare payloads handed out with sends
 * that succeeded, and data() reports the difference as failures.
 */
package io.github.cylalio.moka.rsocket

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.retry
import io.github.cylalio.moka.Envs
import io.github.cylalio.moka.Metrics
import io.github.cylalio.moka.Send
import io.github.cylalio.moka.Serializer
import io.github.cylalio.moka.closeOnShutdown
import io.github.cylalio.moka.internal.data.MessagingData
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Tags
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketConnector
import io.rsocket.micrometer.MicrometerRSocketInterceptor
import java.io.Closeable
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.reactor.awaitSingleOrNull
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * [Send] outgoing messages to one or more topic subscribers via [rSocket](https://rsocket.io/).
 *
 * @property serializer encodes an object as a binary payload
 */
internal class RSocketSend<in T : Any>(
    name: String,
    serializer: Serializer<T>,
    override val sendTo: String
) : Send<T> {

    private val tag = Tag.of("rsocket-send", name)
    /**
     * The cast lets the null messages accepted by invoke reach the serializer unchanged.
     */
    private val serializer = serializer as Serializer<T?>
    /**
     * Incremented once per copy handed to a client, before the outcome of that send is known.
     */
    private val payloadCounter = Metrics.meterRegistry.counter("serialized-payloads", Tags.of(tag))
    private val messageCounter = Metrics.meterRegistry.counter("sent-messages", Tags.of(tag))

    /**
     * The flow is collected into a list of jobs before joinAll, so invoke returns only after every
     * launched send has completed.
     */
    override suspend fun invoke(messages: Flow<T?>): Unit =
        coroutineScope {
            // If the cache yields null or an empty list, the message flow is never collected and
            // nothing is sent or counted.
            rSocketAsyncLoadingCache[sendTo].await()?.takeIf { it.isNotEmpty() }
                ?.let { rSockets ->
                    messages.toPayloads().map { payload ->
                        // create and send independent copies of the payload
                        rSockets.map { rSocket ->
                            val copied = payload.copy()
                            // Each client gets its own copy so that releasing the original after
                            // the loop cannot affect the payloads still being sent.
                            payloadCounter.increment()
                            launch(Dispatchers.IO) {
                                // A failure is logged rather than rethrown, so one failing client
                                // does not cancel its sibling sends in the enclosing
                                // coroutineScope.
                                kotlin.runCatching { rSocket.fireAndForget(copied).awaitSingleOrNull() }
                                    .onSuccess { messageCounter.increment() }
                                    .onFailure { logger.error(it) { "failed to send payload" } }
                            }
                        }.also { payload.release() }
                    }.toList().flatten().joinAll()
                }
        }

    /**
     * Counts are cumulative for this sender, and a send still in flight counts as failed until it
     * succeeds. For example, 10 payloads and 7 successful sends give failedSends = 3.
     */
    override suspend fun data(): MessagingData =
        MessagingData(
            topic = sendTo,
            sentMessages = messageCounter.count().toInt(),
            failedSends = (payloadCounter.count() - messageCounter.count()).toInt()
        )

    /**
     * Nothing to release here, because the clients belong to the shared companion cache.
     */
    override fun close() = Unit

    /**
     * Convert the messages to a [Payload] [Flow].
     *
     * Failed payload creations are dropped.
     */
    private fun Flow<T?>.toPayloads(): Flow<Payload> {

        /**
         * Convert the [message] to a [Payload].
         */
        suspend fun asPayload(message: T?): Payload? =
            try {
                // Null messages are passed to the serializer as well.
                val bytes = serializer.serialize(message)
                createPayload(bytes, sendTo)
            } catch (e: Throwable) {
                logger.error(e) { "failed to serialize $message with $serializer" }
                // Returning null lets mapNotNull drop only this message while the rest of the flow
                // continues.
                null
            }

        // flowOn moves serialization upstream onto Default, while the sending runs in the caller's
        // context.
        return mapNotNull(::asPayload)
            .flowOn(Dispatchers.Default)
    }

    companion object : Closeable {

        /**
         * Serves both as the cache's expire-after-write time and as the RSocket keep-alive maximum
         * lifetime.
         */
        private val maxKeepAlive = Duration.ofMinutes(2)

        /**
         * Clients are shared by all senders and expire with the keep-alive limit. Evicted and
         * invalidated clients are disposed.
         */
        private val rSocketAsyncLoadingCache: AsyncLoadingCache<String, List<RSocket>?> =
            Caffeine.newBuilder()
                .expireAfterWrite(maxKeepAlive)
                .removalListener<String, List<RSocket>?> { name, rSockets, cause ->
                    logger.debug { "evicting ($cause) rSocket clients initialized for $name" }
                    // Each dispose failure is caught and logged, so the remaining clients in the
                    // list are still disposed.
                    rSockets?.forEach { rSocket ->
                        runCatching(rSocket::dispose)
                            .onFailure { logger.warn { "failed to dispose of $rSocket resources" } }
                    }
                }
                .buildAsync { name, executor ->
                    GlobalScope.future(executor.asCoroutineDispatcher()) {
                        // Hostnames that fail to connect yield null and are dropped. If none
                        // connect, the loader produces null and invoke sends nothing.
                        resolveHostnames(name).asFlow()
                            .mapNotNull { connect(name, it) }
                            .toList()
                            .takeIf { it.isNotEmpty() }
                    }
                }

        /**
         * Resolve the relevant hostnames associated with the [name].
         */
        private suspend fun resolveHostnames(name: String): Set<String> =
            retry(constantDelay(Duration.ofMinutes(1).toMillis())) {
                // An empty result makes the !! below throw. The retry policy treats that as a
                // failure and tries again after a constant one-minute delay.
                val hostnames = hostnameResolver.resolve(name)
                if (hostnames.isEmpty()) {
                    logger.warn { "unable to send to $name because no receivers were found" }
                }
                hostnames.takeIf { it.isNotEmpty() }!!
            }.also { logger.debug { "resolved hostnames (${it.joinToString()}) for $name" } }

        /**
         * Initialize an [RSocket] client for the [name] at [hostname].
         */
        internal suspend fun connect(name: String, hostname: String): RSocket? =
            runCatching {
                // Sends keep-alive frames every 30 seconds and uses maxKeepAlive as the maximum
                // lifetime.
                val connector = RSocketConnector.create()
                    .keepAlive(Duration.ofSeconds(30), maxKeepAlive)
                    .interceptors { registry ->
                        registry.forRequester(
                            MicrometerRSocketInterceptor(
                                Metrics.meterRegistry,
                                Metrics.messagingApplicationTag,
                                Tag.of("topic", name),
                                Tag.of("hostname", hostname)
                            )
                        )
                    }
                // The setup payload carries the messaging token read from the environment.
                val setupPayload = createSetupPayload(Envs.messagingToken)
                val transport = TransportInitializers.client(hostname)
                // Any exception from setup, transport or connection is caught by runCatching,
                // logged and turned into null.
                connector.setupPayload(setupPayload).connect(transport).awaitSingleOrNull()
            }.onFailure {
                logger.error(it) { "failed to initialize rSocket client to $hostname for $name" }
            }.getOrNull()

        /**
         * Created on first use and registered for closing at shutdown only then.
         */
        internal val hostnameResolver: HostnameResolver by lazy {
            CachingHostnameResolver(KtorHostnameResolver(Envs.username, Envs.password))
                .also { closeOnShutdown(it) }
        }

        init {
            // Runs on first use of the companion, so the cache is invalidated at shutdown.
            closeOnShutdown(this)
        }

        override fun close() {
            // invalidateAll fires the removal listener for each entry, which disposes of every
            // cached client.
            rSocketAsyncLoadingCache.synchronous().invalidateAll()
        }
    }
}
