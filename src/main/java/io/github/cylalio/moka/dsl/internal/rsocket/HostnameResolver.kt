package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.dsl.internal.Envs
import io.github.cylalio.moka.rsocket.KtorHostnameResolver
import io.github.cylalio.moka.dsl.internal.closeOnShutdown
import java.io.Closeable

/**
 * Utility for resolving the hostnames of a Moka cluster.
 */
internal interface HostnameResolver : Closeable {
  /**
   * Resolve the hostnames of all instances of a specific [topic] managed in the cluster.
   */
  suspend fun resolve(topic: String): Set<String>

  companion object {
    /**
     * The default [HostnameResolver] instance. The resolver is cached, and closed on shutdown.
     *
     * The default instance is set up using the `ktor` HTTP client and the username and password
     * from [Envs] used to authenticate with the operator.
     */
    internal val default: HostnameResolver by lazy {
      // The lazy block runs once, so every caller shares one cache. Only this outer resolver is
      // registered with closeOnShutdown.
      CachingHostnameResolver(
        KtorHostnameResolver(Envs.username, Envs.password)
      ).also { it.closeOnShutdown() }
    }
  }
}
