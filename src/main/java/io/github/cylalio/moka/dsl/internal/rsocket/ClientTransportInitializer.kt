/*
 * Turns a hostname into an RSocket ClientTransport.
 */
package io.github.cylalio.moka.dsl.internal.rsocket

import io.rsocket.transport.ClientTransport
import io.rsocket.transport.netty.client.TcpClientTransport

internal fun interface ClientTransportInitializer {

    operator fun invoke(hostname: String): ClientTransport

    companion object {
        /**
         * By default this is a Netty TCP client transport to the given host on port 8787.
         */
        val default = ClientTransportInitializer { hostname ->
            TcpClientTransport.create(hostname, 8787)
        }
    }
}
