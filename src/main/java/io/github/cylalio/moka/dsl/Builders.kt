package io.github.cylalio.moka.dsl

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.Schedule
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry
import java.io.Closeable
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Built on first access only, so the shutdown hook is registered only if the registry is ever
 * used.
 */
internal val prometheusMeterRegistry: PrometheusMeterRegistry by lazy {
    PrometheusMeterRegistry(PrometheusConfig.DEFAULT).also {
        Closeable(it::close).closeOnShutdown()
    }
}

@OptIn(DelicateCoroutinesApi::class)
private fun Closeable.closeOnShutdown() {
    // Not started here; the JVM starts the hook thread during shutdown.
    val hook = thread(start = false) {
        // Do not let exceptions in resources teardown steal the show.
        runCatching {
            runBlocking {
                withTimeout(Duration.ofSeconds(30).toMillis()) {
                    GlobalScope.async(Dispatchers.IO) { close() }.await()
                }
            }
        }
    }
    Runtime.getRuntime().addShutdownHook(hook)
}

/**
 * Configures a [MessagingApplication]: the user adds components to [messagingComponents], and
 * [close] runs when the application closes.
 */
public abstract class MessagingApplicationBuilder {

    public val config: Config = Config.initialize()

    public val messagingComponents: MutableList<MessagingComponent> = mutableListOf()

    public var close: () -> Unit = {}

    /** A [Schedule] that runs every [interval], measured from the previous run. */
    public fun poll(interval: Duration): Schedule = FixedIntervalSchedule(interval)

    /** Throws IllegalStateException when no component was added, or two share a name. */
    public fun check(): MessagingApplicationBuilder {
        kotlin.check(messagingComponents.isNotEmpty()) { "no messaging component was added" }
        val duplicates = messagingComponents.groupBy { it.name }.filterValues { it.size > 1 }.keys
        kotlin.check(duplicates.isEmpty()) { "messaging component names are not unique: $duplicates" }
        return this
    }

    public abstract fun build(): MessagingApplication
}
