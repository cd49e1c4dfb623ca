package io.github.cylalio.moka.dsl.internal.rsocket

import io.rsocket.Closeable
import io.rsocket.transport.ServerTransport
import io.rsocket.transport.netty.server.TcpServerTransport

/**
 * A callback that's invoked when starting an RSocket server to obtain a [ServerTransport].
 *
 * The default implementation starts a TCP server on port 8787.
 */
public fun interface ServerTransportInitializer {

    /** Returns the initialized [ServerTransport] to use. */
    public operator fun invoke(): ServerTransport<out Closeable>

    public companion object {

        // Each call creates a new TCP transport on port 8787, so two servers started with this
        // default would use the same port.
        public val default: ServerTransportInitializer =
            ServerTransportInitializer { TcpServerTransport.create(8787) }
    }
}
