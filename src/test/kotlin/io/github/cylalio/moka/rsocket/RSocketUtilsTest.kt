/*
 * Encodes payloads with the helpers from dsl.internal.rsocket and reads them back with check and
 * decodeRoutingMetadata from this package.
 */
package io.github.cylalio.moka.rsocket

import io.github.cylalio.moka.dsl.internal.rsocket.createPayload
import io.github.cylalio.moka.dsl.internal.rsocket.createSetupPayload
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.core.DefaultConnectionSetupPayload
import io.rsocket.frame.SetupFrameCodec
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.util.ByteBufPayload
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The publisher's side (package dsl.internal.rsocket) against the subscriber's (this package). */
class RSocketUtilsTest {

  /**
   * Wraps a payload in a real setup frame, with no lease, a 30-second keepalive, a 60-second max
   * lifetime and text/plain for both mime types, so check reads the metadata as a server would.
   */
  private fun setup(payload: Payload) = DefaultConnectionSetupPayload(
    SetupFrameCodec.encode(ByteBufAllocator.DEFAULT, false, 30_000, 60_000, "text/plain", "text/plain", payload)
  )

  @Test
  fun `setup check refuses a wrong token and a payload that is not bearer`() = runBlocking {
    setup(createSetupPayload("token")).check("token")

    // check throws IllegalStateException with exactly this message when the bearer token differs.
    val wrongToken = assertThrows<IllegalStateException> { runBlocking { setup(createSetupPayload("other")).check("token") } }
    assertEquals("received invalid token", wrongToken.message)

    // Simple username/password auth metadata is refused even though its password equals the
    // expected token.
    val simple = AuthMetadataCodec.encodeSimpleMetadata(ByteBufAllocator.DEFAULT, "user".toCharArray(), "token".toCharArray())
    assertThrows<IllegalStateException> {
      runBlocking { setup(ByteBufPayload.create(Unpooled.EMPTY_BUFFER, simple)).check("token") }
    }
    // Ends the block with Unit so runBlocking, and so the test method, returns Unit rather than
    // the last assertion's result.
    Unit
  }

  @Test
  fun `routing metadata carries a topic longer than 255 characters whole`() = runBlocking {
    // 600 characters cycling a to z, well past the 255-byte limit of a single routing tag, yet
    // decoding must return the topic whole.
    val topic = (0 until 600).joinToString("") { ('a' + it % 26).toString() }

    assertEquals(topic, createPayload(byteArrayOf(1), topic).decodeRoutingMetadata())
  }
}
