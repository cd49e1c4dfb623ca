/*
 * Resolves a topic to a set of strings through a Caffeine cache that holds up to 64 topics and
 * refreshes each entry a minute after it is written, in front of a delegate resolver. A load that
 * fails or yields an empty set returns null, so Caffeine stores no entry, and callers then receive
 * an empty set.
 */
package io.github.cylalio.moka.dsl.internal

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.binaryExponentialBackoff
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking

internal class CachingHostnameResolver(
    private val delegate: HostnameResolver,
) : HostnameResolver {

    private val asyncLoadingCache: AsyncLoadingCache<String, Set<String>> = Caffeine
        .newBuilder()
        .maximumSize(64)
        .refreshAfterWrite(Duration.ofMinutes(1))
        .buildAsync { topic: String ->
            runCatching {
                // Background refresh requests do not originate from a coroutine context so we must seed one.
                runBlocking(context = Dispatchers.IO) {
                    // Makes up to five calls, with a doubling backoff between 100 and 5000 ms; the
                    // last failure reaches runCatching.
                    retry(limitAttempts(5) + binaryExponentialBackoff(100L..5_000L)) {
                        delegate.resolve(topic)
                    }.takeUnless { it.isEmpty() }
                }
            }.getOrNull()
        }

    override suspend fun resolve(topic: String): Set<String> = runCatching {
        asyncLoadingCache[topic].await()
    }.getOrNull() ?: emptySet()

    override fun close() {
        delegate.close()
    }
}
