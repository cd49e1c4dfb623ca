package io.github.cylalio.moka.dsl.internal

import io.github.cylalio.moka.dsl.prometheusMeterRegistry
import io.micrometer.core.instrument.Tag
import io.micrometer.prometheus.PrometheusMeterRegistry

/**
 * The meter registry that GET /metrics scrapes, and the tag of this messaging application.
 */
internal object Metrics {
    val meterRegistry: PrometheusMeterRegistry get() = prometheusMeterRegistry
    val messagingApplicationTag: Tag get() = Tag.of("messaging-application", Envs.name)
}
