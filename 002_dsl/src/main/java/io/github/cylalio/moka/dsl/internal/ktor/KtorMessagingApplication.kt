package io.github.cylalio.moka.dsl.internal.ktor

import mu.KotlinLogging

/**
 * File-level logger whose name is derived from this file's class.
 */
private val logger = KotlinLogging.logger { }
