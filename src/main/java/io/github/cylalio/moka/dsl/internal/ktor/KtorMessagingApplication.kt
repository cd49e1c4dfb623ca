/*
 * Ties a list of messaging components and a metrics HTTP endpoint to one lifecycle. start launches
 * each component into a shared supervisor scope and then starts the Ktor engine. close shuts the
 * components down, stops the engine, cancels the scope and runs the close callback.
 */
package io.github.cylalio.moka.dsl.internal.ktor

import io.github.cylalio.moka.MessagingComponent
import io.github.cylalio.moka.dsl.Config
import io.github.cylalio.moka.dsl.MessagingApplication
import io.github.cylalio.moka.dsl.internal.Metrics
import io.github.cylalio.moka.dsl.internal.closeOnShutdown
import io.ktor.application.call
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging

/**
 * File-level logger whose name is derived from this file's class.
 */
private val logger = KotlinLogging.logger { }

/**
 * Runs its [messagingComponents] in one supervisor scope, and serves `GET /metrics` on a Ktor
 * engine, on port `ktor.deployment.port` of the [Config] (8080 when unset).
 */
internal class KtorMessagingApplication(
    private val name: String,
    private val messagingComponents: List<MessagingComponent>,
    private val onClose: () -> Unit,
    applicationEngineInitializer: ApplicationEngineInitializer = ApplicationEngineInitializer { module ->
        val port = Config.initialize().getIntOrNull("ktor.deployment.port") ?: 8080
        embeddedServer(CIO, port = port, module = module)
    },
) : MessagingApplication {

    // SupervisorJob keeps one component's failure from cancelling the others launched in this
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The engine is built when the object is constructed, but it does not run until start is
    // called.
    private val engine = applicationEngineInitializer {
        routing {
            get("/metrics") { call.respondText(Metrics.meterRegistry.scrape()) }
        }
    }

    override fun start(wait: Boolean) {
        logger.info { "starting $name" }
        // Components start before the engine, so a blocking start(true) does not hold them back.
        messagingComponents.forEach { with(it) { scope.start() } }
        closeOnShutdown()
        engine.start(wait)
    }

    override fun close() {
        logger.info { "closing $name" }
        // Shutdowns run one after another inside runBlocking, so the engine stops only after every
        // component has finished.
        runBlocking { messagingComponents.forEach { it.shutdown() } }
        // Allows a 1000 ms grace period and a 5000 ms overall timeout.
        engine.stop(1000, 5000)
        scope.cancel()
        onClose()
    }
}
