/*
 * Holds the default TCP transports: the client connects to the given hostname and the server
 * listens, both on port 8787, so the two ends match.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.dsl.internal.rsocket.ClientTransportInitializer
import io.rsocket.transport.netty.client.TcpClientTransport
import io.rsocket.transport.netty.server.TcpServerTransport

internal object TransportInitializers {
    val client = ClientTransportInitializer { hostname ->
        TcpClientTransport.create(hostname, 8787)
    }
    val server = ServerTransportInitializer {
        TcpServerTransport.create(8787)
    }
}
