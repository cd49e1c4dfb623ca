/*
 * Builds and reads RSocket payloads for a bearer-token handshake and for route-tagged messages. A
 * client sends createSetupPayload's empty data with bearer auth metadata, and the server verifies
 * it with check against its own token. Later messages carry routing metadata from createPayload,
 * which decodeRoutingMetadata turns back into the route string. Each helper runs on
 * Dispatchers.Default.
 */
package io.github.cylalio.moka.rsocket

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec
import io.rsocket.metadata.WellKnownAuthType
import io.rsocket.util.ByteBufPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createSetupPayload(token: String): Payload = withContext(Dispatchers.Default) {
    val allocator = ByteBufAllocator.DEFAULT
    val buf: ByteBuf = AuthMetadataCodec.encodeBearerMetadata(allocator, token.toCharArray())
    ByteBufPayload.create(Unpooled.EMPTY_BUFFER, buf)
}

/**
 * The data buffer wraps byteArray without copying, so later writes to the array show in the
 * payload.
 */
suspend fun createPayload(byteArray: ByteArray, name: String): Payload = withContext(Dispatchers.Default) {
    val buf = Unpooled.wrappedBuffer(byteArray)
    val routing = createRoutingMetadata(name)
    ByteBufPayload.create(buf, routing.content)
}

/**
 * Fails with IllegalStateException unless the metadata is well-known bearer auth whose token
 * equals the given one.
 */
suspend fun ConnectionSetupPayload.check(token: String) = withContext(Dispatchers.Default) {
    val byteBuf = Unpooled.wrappedBuffer(metadata)
    check(AuthMetadataCodec.isWellKnownAuthType(byteBuf)) { "unrecognized metadata" }
    when (val type = AuthMetadataCodec.readWellKnownAuthType(byteBuf)) {
        WellKnownAuthType.BEARER -> {
            val received = String(AuthMetadataCodec.readBearerTokenAsCharArray(byteBuf))
            check(received == token) { "received invalid token" }
        }
        else -> error("unexpected auth type $type")
    }
}

suspend fun Payload.copy(): Payload = withContext(Dispatchers.Default) {
    ByteBufPayload.create(this@copy)
}

suspend fun createRoutingMetadata(name: String): RoutingMetadata = withContext(Dispatchers.Default) {
    // Split the route into tags of at most 255 characters each
    TaggingMetadataCodec.createRoutingMetadata(ByteBufAllocator.DEFAULT, name.chunked(255))
}

/**
 * Tags are joined with no separator, which undoes the 255-character chunking: a 300-character
 * route sent as tags of 255 and 45 comes back whole.
 */
suspend fun Payload.decodeRoutingMetadata(): String = withContext(Dispatchers.Default) {
    val metadata = RoutingMetadata(Unpooled.wrappedBuffer(this@decodeRoutingMetadata.metadata))
    metadata.joinToString("")
}
