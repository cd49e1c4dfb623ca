package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.internal.application.httpClient
import io.ktor.client.request.get

/**
 * [HostnameResolver] that uses the internal HTTP service provided by the Moka operator to resolve
 * hostnames across a Moka cluster.
 */
internal class KtorHostnameResolver(username: String, password: String) : HostnameResolver {

  /**
   * Lazy, so the HTTP client is built on the first resolve or close call rather than when the
   * resolver is constructed.
   */
  private val httpClient by lazy { httpClient(username, password) }

  override suspend fun resolve(topic: String): Set<String> =
    httpClient.get {
      url {
        host = "moka-operator"
        port = 8080
        path("topic", topic, "hostnames")
      }
    }

  override fun close() = httpClient.close()
}
