/*
 * Creates a Ktor ApplicationEngine from a block that configures the Application.
 */
package io.github.cylalio.moka.dsl.internal.ktor

import io.ktor.application.Application
import io.ktor.server.engine.ApplicationEngine

internal fun interface ApplicationEngineInitializer {
    operator fun invoke(applicationConfigurer: Application.() -> Unit): ApplicationEngine
}
