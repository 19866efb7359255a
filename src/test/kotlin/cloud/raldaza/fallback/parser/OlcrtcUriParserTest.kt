/*
 * Checks OlcrtcUriParser on a full link and on a bad key. The link puts the carrier after the
 * scheme, the transport after ?, options in <>, the room after @, the key after #, the client
 * after % and the display name after $.
 */
package cloud.raldaza.fallback.parser

import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OlcrtcUriParserTest {

    /**
     * The key is 64 hex characters, the length the success case accepts.
     */
    private val key = "0123456789abcdef".repeat(4)

    @Test
    fun parsesPayloadRoomKeyClientAndName() {
        val link = OlcrtcUriParser.parse("olcrtc://jazz?vp8channel<vp8-fps=30&vp8-batch=16>@room-7#$key%client-9\$Мой сервер").getOrThrow()

        assertEquals(OlcrtcCarrier.JAZZ, link.carrier)
        assertEquals(OlcrtcTransport.VP8CHANNEL, link.transport)
        assertEquals(listOf("room-7", key, "client-9", "Мой сервер"), listOf(link.roomId, link.keyHex, link.clientId, link.displayName))
        // The options in angle brackets come back as numbers, vp8-fps=30 and vp8-batch=16.
        assertEquals(30 to 16, link.vp8Fps to link.vp8BatchSize)
    }

    @Test
    fun shortKeyFails() {
        val result = OlcrtcUriParser.parse("olcrtc://jazz?datachannel@room#abcd%client")
        assertTrue(result.isFailure)
        // A 4-character key fails, and the message names the keyHex field.
        assertTrue(result.exceptionOrNull()!!.message!!.contains("keyHex"))
    }
}
