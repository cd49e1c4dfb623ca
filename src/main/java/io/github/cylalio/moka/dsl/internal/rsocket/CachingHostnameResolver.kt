/*
 * Caches another HostnameResolver's answers per topic with Caffeine, so repeated lookups skip the
 * delegate. Each load retries the delegate and keeps only non-empty results, and close passes
 * straight through.
 */
package io.github.cylalio.moka.dsl.internal.rsocket

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.binaryExponentialBackoff
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking

internal class CachingHostnameResolver(private val delegate: HostnameResolver) : HostnameResolver {

    /**
     * Holds at most 64 topics; an entry older than one minute is reloaded in the background when
     * it is next read.
     */
    private val asyncLoadingCache =
        Caffeine
            .newBuilder()
            .maximumSize(64)
            .refreshAfterWrite(Duration.ofMinutes(1))
            .buildAsync { topic: String ->
                runCatching {
                    runBlocking(Dispatchers.IO) {
                        // Up to five attempts, with backoff from 100 ms to 5 s; an empty or failed
                        // result becomes null, which the cache does not store.
                        retry(limitAttempts(5) + binaryExponentialBackoff(100L..5_000L)) {
                            delegate.resolve(topic)
                        }.takeUnless { addresses -> addresses.isEmpty() }
                    }
                }.getOrNull()
            }

    // Lookup failures resolve to no addresses (a failed load completes with null)
    override suspend fun resolve(topic: String) =
        runCatching { asyncLoadingCache[topic].await() }.getOrNull() ?: emptySet()

    override fun close() = delegate.close()
}
