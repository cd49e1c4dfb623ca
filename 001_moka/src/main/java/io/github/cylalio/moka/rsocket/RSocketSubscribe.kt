package io.github.cylalio.moka.rsocket

import mu.KotlinLogging

/**
 * The logger name comes from the enclosing file via the lambda.
 */
private val logger = KotlinLogging.logger {}
