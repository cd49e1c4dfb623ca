/*
 * Checks that both caching resolvers, the one in dsl.internal.rsocket and the one in dsl.internal,
 * turn a delegate failure into an empty set instead of throwing. Each delegate throws
 * IllegalStateException from resolve, and the test passes only if resolve of orders returns
 * emptySet.
 */
package io.github.cylalio.moka.dsl.internal.rsocket

import io.github.cylalio.moka.dsl.internal.CachingHostnameResolver as InternalCachingHostnameResolver
import io.github.cylalio.moka.dsl.internal.HostnameResolver as InternalHostnameResolver
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CachingHostnameResolverTest {

  @Test
  fun `caching resolver gives an empty set when its delegate fails`() = runBlocking {
    val failing = object : HostnameResolver {
      override suspend fun resolve(topic: String): Set<String> = error("operator unreachable")
      override fun close() = Unit
    }

    assertEquals(emptySet<String>(), CachingHostnameResolver(failing).resolve("orders"))

    val failingInternal = object : InternalHostnameResolver {
      override suspend fun resolve(topic: String): Set<String> = error("operator unreachable")
      override fun close() = Unit
    }
    assertEquals(emptySet<String>(), InternalCachingHostnameResolver(failingInternal).resolve("orders"))
  }
}
