/*
 * Serializes a flow of messages and fire-and-forgets each payload to every RSocket client
 * connected for the topic, waiting until all sends finish. Clients come from one Caffeine async
 * cache keyed by topic and shared by all instances. The cache loads an entry by resolving
 * hostnames, with a one-minute retry while none are found, and connecting to each hostname.
 * Entries expire three minutes after being written, and the removal listener disposes their
 * sockets. Two counters track payload copies and successful sends, and data() reports their
 * difference as unsent.
 */
package io.github.cylalio.moka.rsocket

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.retry
import io.github.cylalio.moka.Envs
import io.github.cylalio.moka.Metrics
import io.github.cylalio.moka.Publish
import io.github.cylalio.moka.Serializer
import io.github.cylalio.moka.closeOnShutdown
import io.github.cylalio.moka.internal.data.PublishSubscribeData
import io.micrometer.core.instrument.Tag
import io.micrometer.core.instrument.Tags
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketConnector
import io.rsocket.micrometer.MicrometerRSocketInterceptor
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactor.awaitSingleOrNull
import java.io.Closeable
import java.time.Duration
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class RSocketPublish<T : Any>(
    name: String,
    serializer: Serializer<in T>,
    override val topic: String,
) : Publish<T> {
  /**
   * A Serializer<in T> is assignable to Serializer<T>, so this field only fixes the type
   * parameter.
   */
  private val serializer: Serializer<T> = serializer
  private val tag = Tag.of("rsocket-publish", name)
  /**
   * Incremented once per message per RSocket, not once per message.
   */
  private val payloadCounter = Metrics.meterRegistry.counter("serialized-payloads", Tags.of(tag))
  /**
   * Counts only sends that completed without error.
   */
  private val messageCounter = Metrics.meterRegistry.counter("sent-messages", Tags.of(tag))

  override suspend operator fun invoke(messages: Flow<T>) {
    // Waits for the cache load for this topic; a null or empty client list returns before the
    // message flow is collected at all.
    val rSockets = rSocketAsyncLoadingCache[topic].await()?.takeUnless { it.isEmpty() } ?: return
    // Sends are launched as children of this scope, so invoke returns only after every one has
    // finished.
    coroutineScope {
      messages
          .toPayloads()
          .buffer()
          .map { payload ->
            rSockets.map { rSocket ->
              val payload = payload.copy()
              payloadCounter.increment()
              // Sends run concurrently on the IO dispatcher; 3 messages and 2 sockets give 6 jobs,
              // all joined at the end.
              launch(Dispatchers.IO) {
                // A failed send is logged and not counted, so data() reports it as serialized but
                // not sent.
                runCatching { rSocket.fireAndForget(payload).awaitSingleOrNull() }
                    .onSuccess { messageCounter.increment() }
                    .onFailure { logger.error(it) { "failed to send payload" } }
              }
            }.also { payload.release() }
          }
          .toList()
          .flatten()
          .joinAll()
    }
  }

  /**
   * With 10 payload copies and 8 successful sends, data() reports 2 as serialized but not sent.
   */
  override suspend fun data() =
      PublishSubscribeData(
          topic = topic,
          receivedOrSentMessages = messageCounter.count(),
          serializedButNotSentMessages = payloadCounter.count() - messageCounter.count())

  /**
   * Cached clients belong to the companion, so closing an instance releases nothing.
   */
  override fun close() = Unit

  /**
   * Serialization runs on the Default dispatcher, and mapNotNull drops messages that failed to
   * serialize.
   */
  private fun Flow<T>.toPayloads() = mapNotNull(::asPayload).flowOn(Dispatchers.Default)

  /** Serialize [message] and convert it to a [Payload]. */
  private suspend fun asPayload(message: T): Payload? =
      try {
        val bytes = serializer.serialize(message)
        createPayload(bytes, topic)
      } catch (e: Throwable) {
        // Any Throwable is logged and turned into null, so only this message is skipped and the
        // flow goes on.
        logger.error(e) { "failed to serialize $message with $serializer" }
        null
      }

  /**
   * State shared by every RSocketPublish, closed on shutdown through the init block below.
   */
  companion object : Closeable {

    /** Max duration to keep-alive the rSocket connections in the cache until they expire. */
    private val maxKeepAlive: Duration = Duration.ofMinutes(3)

    /** Hostname resolver for RSocket subscribers. */
    internal val hostnameResolver: HostnameResolver by lazy {
      // Created on first use; the caching wrapper around the Ktor resolver is registered to close
      // at shutdown.
      CachingHostnameResolver(KtorHostnameResolver(Envs.username, Envs.password))
          .also { closeOnShutdown(it) }
    }

    /** Asynchronous [RSocket] cache for publishing. */
    private val rSocketAsyncLoadingCache: AsyncLoadingCache<String, List<RSocket>?> =
        Caffeine.newBuilder()
            .expireAfterWrite(maxKeepAlive)
            .removalListener { topic: String?, rSockets: List<RSocket>?, cause ->
              logger.debug { "evicting ($cause) rSocket clients initialized for topic $topic" }
              // Failures are caught per socket, so one failing dispose does not stop the rest from
              // being disposed.
              rSockets?.forEach { rSocket ->
                runCatching(rSocket::dispose).onFailure {
                  logger.warn { "failed to dispose of $rSocket resources" }
                }
              }
            }
            .buildAsync<String, List<RSocket>?> { topic, executor ->
              @OptIn(DelicateCoroutinesApi::class)
              GlobalScope.future(executor.asCoroutineDispatcher()) {
                // Hostnames whose connection fails are skipped; if none connect, the loader yields
                // null, which invoke treats as nothing to send to.
                topic
                    .resolveHostnames()
                    .asFlow()
                    .mapNotNull { hostname -> connect(topic, hostname) }
                    .toList()
                    .takeUnless { it.isEmpty() }
              }
            }

    init {
      // Registers the companion so the cache is invalidated at shutdown.
      closeOnShutdown(this)
    }

    /**
     * Invalidating fires the removal listener, which disposes every cached client.
     */
    override fun close() = rSocketAsyncLoadingCache.synchronous().invalidateAll()

    /** Resolve all hostnames for [this] topic, retrying while no subscribers are found. */
    private suspend fun String.resolveHostnames(): Set<String> =
        retry(constantDelay(Duration.ofMinutes(1).toMillis())) {
          // An empty set turns into a NullPointerException through the !!, which makes retry wait
          // a minute and resolve again.
          hostnameResolver
              .resolve(this)
              .also { hostnames ->
                if (hostnames.isEmpty())
                    logger.warn {
                      "unable to publish to topic $this because no subscribers were found"
                    }
              }
              .takeUnless { it.isEmpty() }!!
        }

    /** Initialize an [RSocket] client for sending to [hostname] for [topic]. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun connect(topic: String, hostname: String): RSocket? =
        try {
          // Keep-alive frames go out every 30 seconds; the connection counts as lost after three
          // minutes without a response.
          RSocketConnector.create()
              .keepAlive(Duration.ofSeconds(30), maxKeepAlive)
              // Record requester metrics for this topic and hostname
              .interceptors { interceptorRegistry ->
                interceptorRegistry.forRequester(
                    MicrometerRSocketInterceptor(
                        Metrics.meterRegistry,
                        Metrics.messagingApplicationTag,
                        Tag.of("topic", topic),
                        Tag.of("hostname", hostname),
                    ))
              }
              // Setup payload carries the messaging token
              .setupPayload(createSetupPayload(Envs.messagingToken))
              .connect(TransportInitializers.client(hostname))
              .awaitSingleOrNull()
        } catch (e: Throwable) {
          // The failure is logged and mapped to null, so the loader drops just this hostname.
          logger.error(e) { "failed to initialize rSocket client to $hostname for topic $topic" }
          null
        }
  }
}
