/*
 * Builds the Ktor-backed MessagingApplication.
 */
package io.github.cylalio.moka.dsl.internal.ktor

import io.github.cylalio.moka.dsl.MessagingApplication
import io.github.cylalio.moka.dsl.MessagingApplicationBuilder
import io.github.cylalio.moka.dsl.internal.Envs

internal class KtorMessagingApplicationBuilder : MessagingApplicationBuilder() {
    /**
     * Passes Envs.name plus the messaging components and close action collected by the base
     * builder.
     */
    override fun build(): MessagingApplication = KtorMessagingApplication(Envs.name, messagingComponents, close)
}
