/*
 * Builds and reads RSocket payloads: a setup payload carrying a bearer token in auth metadata,
 * which the server-side check validates, and data payloads whose topic travels as routing
 * metadata, split into tags and rejoined on decode.
 */
package io.github.cylalio.moka.dsl.internal.rsocket

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec
import io.rsocket.metadata.WellKnownAuthType
import io.rsocket.util.ByteBufPayload

/**
 * The setup carries no data; the token travels only as bearer auth metadata.
 */
internal fun createSetupPayload(token: String): Payload =
    ByteBufPayload.create(
        Unpooled.EMPTY_BUFFER,
        AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, token.toCharArray()),
    )

internal fun createPayload(byteArray: ByteArray, topic: String): Payload =
    ByteBufPayload.create(Unpooled.wrappedBuffer(byteArray), createRoutingMetadata(topic).content)

internal fun ConnectionSetupPayload.check(token: String) {
    val byteBuf = Unpooled.wrappedBuffer(metadata)
    // Each failed check throws IllegalStateException and rejects the setup; the auth type is read
    // before the token because the token follows it in the metadata.
    check(AuthMetadataCodec.isWellKnownAuthType(byteBuf)) { "unrecognized metadata" }
    val type = AuthMetadataCodec.readWellKnownAuthType(byteBuf)
    check(type == WellKnownAuthType.BEARER) { "unexpected auth type $type" }
    val received = String(AuthMetadataCodec.readBearerTokenAsCharArray(byteBuf))
    check(received == token) { "received invalid token $received" }
}

internal fun Payload.copy(): Payload = ByteBufPayload.create(this)

internal fun createRoutingMetadata(topic: String): RoutingMetadata =
    TaggingMetadataCodec.createRoutingMetadata(ByteBufAllocator.DEFAULT, topic.chunked(255))

internal fun Payload.decodeRoutingMetadata(): String {
    val metadata = RoutingMetadata(Unpooled.wrappedBuffer(this.metadata))
    return metadata.joinToString("")
}
