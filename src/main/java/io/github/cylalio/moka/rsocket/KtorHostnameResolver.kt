/*
 * Fetches the set of hostnames for a named messaging component from a service at host
 * moka-operator on port 8080, using basic credentials given at construction. A lazily built Ktor
 * client sends each request, decodes the JSON reply with Jackson and logs bodies at debug level.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.dsl.internal.rsocket.HostnameResolver
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.features.auth.Auth
import io.ktor.client.features.auth.providers.BasicAuthCredentials
import io.ktor.client.features.auth.providers.basic
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.JacksonSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.get
import mu.KotlinLogging
import java.io.Closeable

/**
 * Resolves the hostnames of the messaging applications of a messaging component via the moka-operator API.
 */
internal class KtorHostnameResolver(username: String, password: String) : HostnameResolver, Closeable {

    /**
     * Built on first access, so constructing the resolver opens no client.
     */
    private val httpClient by lazy {
        HttpClient(Java) {
            install(Auth) {
                basic {
                    credentials { BasicAuthCredentials(username, password) }
                    // Sends the Authorization header with every request instead of waiting for a
                    // 401 challenge.
                    sendWithoutRequest { true }
                }
            }
            install(JsonFeature) {
                serializer = JacksonSerializer()
            }
            install(Logging) {
                // headers are not logged so that the basic auth credentials stay out of the logs
                level = LogLevel.BODY
                logger = object : Logger {
                    private val logger = KotlinLogging.logger {}
                    override fun log(message: String) {
                        logger.debug(message)
                    }

                }
            }
        }
    }

    /**
     * For name "orders" this GETs /api/v0/messaging-component/orders/messaging-applications and
     * decodes the JSON body into the returned set.
     */
    override suspend fun resolve(name: String): Set<String> =
        httpClient.get {
            url {
                host = "moka-operator"
                port = 8080
                path(
                    "api",
                    "v0",
                    "messaging-component",
                    name,
                    "messaging-applications"
                )
            }
        }

    /**
     * If resolve was never called, this first builds the lazy client and then closes it.
     */
    override fun close() {
        httpClient.close()
    }

}
