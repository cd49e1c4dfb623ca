/*
 * Creates a private, file-level KotlinLogging logger for this package.
 */
package io.github.cylalio.moka

import mu.KotlinLogging

/**
 * Being private, this logger is visible only inside this file.
 */
private val logger = KotlinLogging.logger {}
