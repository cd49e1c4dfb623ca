package io.github.cylalio.moka.dsl

import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Built on first access only, so the shutdown hook is registered only if the registry is ever
 * used.
 */
private val prometheusMeterRegistry: PrometheusMeterRegistry by lazy {
    PrometheusMeterRegistry(PrometheusConfig.DEFAULT).also {
        it.closeOnShutdown()
    }
}

private fun Closeable.closeOnShutdown() {
    // Not started here; the JVM starts the hook thread during shutdown.
    val hook = thread(start = false) {
        // Do not let exceptions in resources teardown steal the show.
        runCatching {
            runBlocking {
                val close = this@closeOnShutdown
                withTimeout(Duration.ofSeconds(30).toMillis()) {
                    close.close()
                }
            }
        }
    }
    Runtime.getRuntime().addShutdownHook(hook)
}
