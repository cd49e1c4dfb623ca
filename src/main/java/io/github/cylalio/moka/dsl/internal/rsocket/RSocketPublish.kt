package io.github.cylalio.moka.dsl.internal.rsocket

import com.github.michaelbull.retry.policy.constantDelay
import com.github.michaelbull.retry.retry
import io.github.cylalio.moka.Publish
import io.github.cylalio.moka.Serializer
import io.github.cylalio.moka.dsl.internal.Envs
import io.github.cylalio.moka.dsl.internal.Metrics
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Tag
import io.rsocket.RSocket
import io.rsocket.core.RSocketConnector
import io.rsocket.micrometer.MicrometerRSocketInterceptor
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.withContext
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class RSocketPublish<T>(
  serializer: Serializer<in T>,
  override val topic: String,
  private val clientTransportInitializer: ClientTransportInitializer = ClientTransportInitializer.default,
  private val hostnameResolver: HostnameResolver = HostnameResolver.default,
  private val meterRegistry: MeterRegistry = Metrics.meterRegistry,
  private val token: String = Envs.messagingToken
) : Publish<T> {

  internal val serializer: Serializer<T> = serializer

  private val rSockets = ConcurrentHashMap<String, RSocket>()

  override suspend operator fun invoke(messages: Flow<T>) {

    // An empty result fails the attempt so that resolution is retried after the delay
    val hostnames = retry(constantDelay(Duration.ofMinutes(1).toMillis())) {
      hostnameResolver.resolve(topic).ifEmpty {
        logger.warn { "unable to publish to topic $topic because no subscribers were found" }
        null
      }!!
    }

    val sockets = hostnames.map {
      // Sockets are cached per hostname and reused by later calls until their connection closes; a
      // failed connect throws and nothing is cached.
      rSockets.computeIfAbsent(it, ::createRSocket)
    }.asFlow().buffer()

    // Each payload is awaited on every host before the next one is sent, so all hosts receive
    // messages in order. Each host is sent a copy, and the payload itself is then released.
    messages.buffer().toPayloads()
      .collect { payload ->
        sockets.map { it.fireAndForget(payload.copy()) }
          .onEach { it.awaitSingleOrNull() }
          .onCompletion { payload.release() }
          .collect()
      }
  }

  override fun close() =
    rSockets.values.forEach { rsocket ->
      if(!rsocket.isDisposed) {
        rsocket.dispose()
      }
    }

  private fun Flow<T>.toPayloads() =
    mapNotNull { message -> message.asPayload() }

  /**
   * Keep-alive is sent every 30 seconds, and the connection is dropped after 5 minutes without a
   * response.
   */
  private fun createRSocket(hostname: String) =
    RSocketConnector.create()
      .keepAlive(Duration.ofSeconds(30), Duration.ofMinutes(5))
      // Track requester metrics using the interceptor and the meter registry
      .interceptors { it.forRequester(MicrometerRSocketInterceptor(meterRegistry, Tag.of("topic", topic), Tag.of("hostname", hostname))) }
      // Initialize setup payload with auth token
      .setupPayload(createSetupPayload(token))
      .connect(clientTransportInitializer(hostname))
      .doOnNext { rSocket -> rSocket.onClose().doFinally { rSockets.remove(hostname, rSocket) }.subscribe({}, {}) }
      .block() ?: error("failed to initialize rSocket client to $hostname")

  /**
   * A message that fails to serialize or to become a payload yields null and is dropped by
   * toPayloads. Only serialization failures are logged.
   */
  private suspend fun T.asPayload() =
    withContext(Dispatchers.Default) {
      runCatching { serializer.serialize(this@asPayload) }
        .onFailure { logger.error(it) { "failed to serialize ${this@asPayload} with $serializer" } }
        .mapCatching { createPayload(it, topic) }
        .getOrNull()
    }
}
