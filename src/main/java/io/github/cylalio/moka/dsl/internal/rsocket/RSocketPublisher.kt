/*
 * Declares a logger that, being private, only code in this file can use.
 */
package io.github.cylalio.moka.dsl.internal.rsocket

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
