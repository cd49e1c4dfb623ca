/*
 * Supplies a server transport each time it is invoked.
 */
package io.github.cylalio.moka.rsocket

import io.rsocket.Closeable
import io.rsocket.transport.ServerTransport

fun interface ServerTransportInitializer {
    operator fun invoke(): ServerTransport<out Closeable>
}
