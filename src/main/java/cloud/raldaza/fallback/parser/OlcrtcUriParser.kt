package cloud.raldaza.fallback.parser

import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcLink
import cloud.raldaza.fallback.api.OlcrtcTransport

/**
 * Парсер URI вида
 * `olcrtc://<carrier>?<transport><payload>@<roomId>#<keyHex>%<clientId>$<serverName>`.
 *
 * Где `payload` — опциональный блок `<key=value&other=value>`
 * (например `vp8-fps`, `vp8-batch`), а `$<serverName>` тоже опционален.
 *
 * Все сбои возвращаются через [Result.failure].
 */
object OlcrtcUriParser {

    private const val PREFIX = "olcrtc://"

    fun parse(uri: String): Result<OlcrtcLink> = runCatching {
        val raw = uri.trim()
        require(raw.startsWith(PREFIX)) { "URI must start with $PREFIX" }

        val body = raw.removePrefix(PREFIX)

        // carrier
        val qIdx = body.indexOf('?')
        require(qIdx > 0) { "URI is missing carrier or '?' separator" }
        val carrierStr = body.substring(0, qIdx)
        val carrier = OlcrtcCarrier.fromWire(carrierStr)
            ?: error("Unknown carrier: $carrierStr")

        val afterQ = body.substring(qIdx + 1)

        // optional payload
        val openLt = afterQ.indexOf('<')
        val atIdx = afterQ.indexOf('@')
        // Uses the first '@'. If a payload contained '@', the payload check below would fail.
        require(atIdx > 0) { "URI is missing '@' separator before roomId" }
        val payload: Map<String, String>
        val transportStr: String
        // A payload only counts when '<' comes before the first '@'; a '<' after '@' leaves
        // everything up to '@' as the transport name.
        if (openLt >= 0 && openLt < atIdx) {
            val closeGt = afterQ.indexOf('>', openLt + 1)
            // A missing '>' gives -1 and fails the first test; a '>' placed after '@' fails the
            // second.
            require(closeGt > openLt && closeGt < atIdx) { "Malformed payload: missing '>' before '@'" }
            transportStr = afterQ.substring(0, openLt)
            val payloadBody = afterQ.substring(openLt + 1, closeGt)
            payload = parsePayload(payloadBody)
            val afterGt = afterQ.substring(closeGt + 1, atIdx)
            require(afterGt.isEmpty()) { "Unexpected text between '>' and '@'" }
        } else {
            payload = emptyMap()
            transportStr = afterQ.substring(0, atIdx)
        }

        val transport = OlcrtcTransport.fromWire(transportStr)
            ?: error("Unknown transport: $transportStr")

        val afterAt = afterQ.substring(atIdx + 1)

        // roomId#keyHex%clientId$server
        val hashIdx = afterAt.indexOf('#')
        require(hashIdx > 0) { "URI is missing '#' separator before keyHex" }
        val roomId = afterAt.substring(0, hashIdx)

        val afterHash = afterAt.substring(hashIdx + 1)
        val pctIdx = afterHash.indexOf('%')
        require(pctIdx > 0) { "URI is missing '%' separator before clientId" }
        val keyHex = afterHash.substring(0, pctIdx)
        // Upper and lower case digits are both accepted, and the key is kept exactly as written.
        require(keyHex.isHex() && keyHex.length == 64) {
            "keyHex must be 64 hex chars, got ${keyHex.length}"
        }

        val afterPct = afterHash.substring(pctIdx + 1)
        val dollarIdx = afterPct.indexOf('$')
        val hashInName = afterPct.indexOf('#')
        // The clientId ends at whichever of '$' or '#' comes first: "abc#srv$x" gives clientId
        // "abc" and serverName "srv$x".
        val cutAt = listOf(dollarIdx, hashInName).filter { it >= 0 }.minOrNull()
        val clientId: String
        val serverName: String?
        if (cutAt != null) {
            clientId = afterPct.substring(0, cutAt)
            val rest = afterPct.substring(cutAt + 1)
            // A trailing separator with nothing after it, as in "abc$", yields no display name
            // rather than an empty one.
            serverName = rest.ifEmpty { null }
        } else {
            clientId = afterPct
            serverName = null
        }
        require(clientId.isNotEmpty()) { "clientId is empty" }

        // Unknown payload keys are dropped, and missing or non-integer vp8 values silently fall
        // back to 60 fps and a batch of 64.
        OlcrtcLink(
            carrier = carrier,
            transport = transport,
            roomId = roomId,
            clientId = clientId,
            keyHex = keyHex,
            displayName = serverName,
            vp8Fps = payload["vp8-fps"]?.toIntOrNull() ?: 60,
            vp8BatchSize = payload["vp8-batch"]?.toIntOrNull() ?: 64,
        )
    }

    private fun parsePayload(s: String): Map<String, String> {
        if (s.isEmpty()) return emptyMap()
        // Pairs without '=' or with an empty key are skipped, and the value keeps any further '='.
        // A repeated key keeps its last value: "a=1&b&a=2" gives {a=2}.
        return s.split('&').mapNotNull { kv ->
            val eq = kv.indexOf('=')
            if (eq <= 0) null else kv.substring(0, eq) to kv.substring(eq + 1)
        }.toMap()
    }

    private fun String.isHex(): Boolean = isNotEmpty() && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
