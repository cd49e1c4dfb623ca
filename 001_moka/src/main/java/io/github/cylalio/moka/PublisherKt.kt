@file:JvmName("PublisherKt")

package io.github.cylalio.moka

import mu.KLogger
import mu.KotlinLogging

/**
 * This is the logger the Publisher uses.
 */
internal val logger: KLogger = KotlinLogging.logger {}
