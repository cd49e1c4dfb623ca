package io.github.cylalio.moka

import mu.KotlinLogging

/**
 * PublishedApi lets public inline functions in this module use this internal logger.
 */
@PublishedApi
internal val logger = KotlinLogging.logger {}
