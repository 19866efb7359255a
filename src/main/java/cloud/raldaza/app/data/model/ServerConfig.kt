/*
 * Holds one saved server entry as a flat, immutable record and converts it to and from the
 * JSONObject used to store it. fromJson and toJson use the same key names, so an entry written by
 * toJson reads back with equal fields. Olcrtc entries take a separate path: fromOlcrtcUri copies
 * an OlcrtcLink into the olcrtc fields, and olcrtcLink rebuilds the link from them. Raw Xray
 * entries keep their JSON text in rawXrayConfig, with flags for facts about that text stored
 * beside it. The derived properties read several of these fields together, so the fields they read
 * must stay consistent.
 */
package cloud.raldaza.app.data.model

import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcLink
import cloud.raldaza.fallback.api.OlcrtcTransport
import org.json.JSONObject

/**
 * Unused fields keep their defaults, so an empty string or -1 stands for "not set" rather than
 * null. A change to the constructor also needs matching changes in fromJson and toJson.
 */
data class ServerConfig(
    val protocol: Protocol,
    val name: String,
    val address: String,
    val port: Int,
    val uuid: String = "",
    val encryption: String = "none",
    val flow: String = "",
    val alterId: Int = 0,
    val method: String = "",
    val password: String = "",
    val network: String = "tcp",
    val security: String = "none",
    val sni: String = "",
    val fingerprint: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val path: String = "",
    val host: String = "",
    val serviceName: String = "",
    val mode: String = "",
    val alpn: String = "",
    val verifyPeerCertByName: String = "",
    val pinnedPeerCertSha256: String = "",
    val kcpMtu: Int = 0,
    val kcpTti: Int = 0,
    val kcpUplinkCapacity: Int = -1,
    val kcpDownlinkCapacity: Int = -1,
    val kcpCongestion: Boolean = false,
    val kcpSeed: String = "",
    val kcpHeaderType: String = "",
    val extra: String = "",
    val finalmask: String = "",         // Raw finalmask JSON string
    // Original olcrtc URI; set by fromOlcrtcUri.
    val olcrtcUri: String = "",
    val olcrtcCarrier: String = "",    // typed sub-fields mirror parsed olcrtc URI
    val olcrtcTransport: String = "",
    val olcrtcRoomId: String = "",
    val olcrtcClientId: String = "",
    val olcrtcKeyHex: String = "",
    val olcrtcVp8Fps: Int = 60,
    val olcrtcVp8BatchSize: Int = 64,
    // Raw Xray JSON; non-empty only for raw config entries.
    val rawXrayConfig: String = "",
    val hasBalancer: Boolean = false,
    val rawHasFinalmask: Boolean = false,
    val rawUsesXdns: Boolean = false
) {
    // A finalmask holding only whitespace counts as absent. A raw config can still report one
    // through rawHasFinalmask.
    val hasFinalmask: Boolean get() = finalmask.isNotBlank() || rawHasFinalmask
    // This is a substring match, not a JSON parse. Any finalmask text containing the quoted token
    // "xdns" matches, for example {"type":"xdns"}.
    val usesXdns: Boolean get() = rawUsesXdns || finalmask.contains("\"xdns\"")

    /** True when this server entry is an olcrtc deep-link. */
    val isOlcrtc: Boolean get() = protocol == Protocol.OLCRTC

    /** True when this server entry is a raw Xray JSON config. */
    val isRawConfig: Boolean get() = rawXrayConfig.isNotBlank()

    /**
     * Reconstruct the [OlcrtcLink] from stored fields.
     * Throws unless [isOlcrtc] is true.
     */
    fun olcrtcLink(): OlcrtcLink {
        // Throws IllegalArgumentException for non-olcrtc entries. The two lookups below throw
        // IllegalStateException when a stored wire string has no matching enum value, since
        // fromWire returns null for it.
        require(isOlcrtc) { "Server is not an olcrtc link" }
        val carrier = OlcrtcCarrier.fromWire(olcrtcCarrier)
            ?: error("Unknown olcrtc carrier: $olcrtcCarrier")
        val transport = OlcrtcTransport.fromWire(olcrtcTransport)
            ?: error("Unknown olcrtc transport: $olcrtcTransport")
        // A blank name becomes a null displayName. An entry made by fromOlcrtcUri always has a
        // non-blank name, though, because it falls back to a generated one. The rebuilt link
        // therefore carries that generated name rather than null.
        return OlcrtcLink(
            carrier = carrier,
            transport = transport,
            roomId = olcrtcRoomId,
            clientId = olcrtcClientId,
            keyHex = olcrtcKeyHex,
            displayName = name.ifBlank { null },
            vp8Fps = olcrtcVp8Fps,
            vp8BatchSize = olcrtcVp8BatchSize,
        )
    }

    companion object {
        /**
         * The original uri is stored as given, and every link field is copied into the matching
         * olcrtc field. olcrtcLink can then rebuild the link without parsing the uri again.
         */
        fun fromOlcrtcUri(uri: String, link: OlcrtcLink): ServerConfig {
            val displayName = link.displayName ?: ""
            // The prefix is the first 8 characters of the room id, with "room" used when that is
            // blank. For example, roomId "abcdef123456" gives "abcdef12", so an unnamed link is
            // called "olcrtc <carrier>/<transport> abcdef12".
            val roomPrefix = link.roomId.take(8).ifBlank { "room" }
            val finalName = displayName.ifBlank {
                "olcrtc ${link.carrier.wire}/${link.transport.wire} $roomPrefix"
            }
            // The generic address and network fields are filled from the room id and the
            // transport. Port is 0 because olcrtc entries have no port.
            return ServerConfig(
                protocol = Protocol.OLCRTC,
                name = finalName,
                address = link.roomId,
                port = 0,
                network = link.transport.wire,
                security = "olcrtc",
                olcrtcUri = uri,
                olcrtcCarrier = link.carrier.wire,
                olcrtcTransport = link.transport.wire,
                olcrtcRoomId = link.roomId,
                olcrtcClientId = link.clientId,
                olcrtcKeyHex = link.keyHex,
                olcrtcVp8Fps = link.vp8Fps,
                olcrtcVp8BatchSize = link.vp8BatchSize,
            )
        }

        /**
         * Missing keys get the same defaults as the constructor, except port, which has no
         * constructor default and falls back to 443. Protocol.valueOf throws
         * IllegalArgumentException for an unknown protocol name, and a missing protocol key
         * becomes VLESS.
         */
        fun fromJson(json: JSONObject): ServerConfig = ServerConfig(
            protocol = Protocol.valueOf(json.optString("protocol", "VLESS")),
            name = json.optString("name", ""),
            address = json.optString("address", ""),
            port = json.optInt("port", 443),
            uuid = json.optString("uuid", ""),
            encryption = json.optString("encryption", "none"),
            flow = json.optString("flow", ""),
            alterId = json.optInt("alterId", 0),
            method = json.optString("method", ""),
            password = json.optString("password", ""),
            network = json.optString("network", "tcp"),
            security = json.optString("security", "none"),
            sni = json.optString("sni", ""),
            fingerprint = json.optString("fingerprint", ""),
            publicKey = json.optString("publicKey", ""),
            shortId = json.optString("shortId", ""),
            path = json.optString("path", ""),
            host = json.optString("host", ""),
            serviceName = json.optString("serviceName", ""),
            mode = json.optString("mode", ""),
            alpn = json.optString("alpn", ""),
            verifyPeerCertByName = json.optString("verifyPeerCertByName", ""),
            pinnedPeerCertSha256 = json.optString("pinnedPeerCertSha256", ""),
            kcpMtu = json.optInt("kcpMtu", 0),
            kcpTti = json.optInt("kcpTti", 0),
            kcpUplinkCapacity = json.optInt("kcpUplinkCapacity", -1),
            kcpDownlinkCapacity = json.optInt("kcpDownlinkCapacity", -1),
            kcpCongestion = json.optBoolean("kcpCongestion", false),
            kcpSeed = json.optString("kcpSeed", ""),
            kcpHeaderType = json.optString("kcpHeaderType", ""),
            extra = json.optString("extra", ""),
            finalmask = json.optString("finalmask", ""),
            olcrtcUri = json.optString("olcrtcUri", ""),
            olcrtcCarrier = json.optString("olcrtcCarrier", ""),
            olcrtcTransport = json.optString("olcrtcTransport", ""),
            olcrtcRoomId = json.optString("olcrtcRoomId", ""),
            olcrtcClientId = json.optString("olcrtcClientId", ""),
            olcrtcKeyHex = json.optString("olcrtcKeyHex", ""),
            olcrtcVp8Fps = json.optInt("olcrtcVp8Fps", 60),
            olcrtcVp8BatchSize = json.optInt("olcrtcVp8BatchSize", 64),
            rawXrayConfig = json.optString("rawXrayConfig", ""),
            hasBalancer = json.optBoolean("hasBalancer", false),
            rawHasFinalmask = json.optBoolean("rawHasFinalmask", false),
            rawUsesXdns = json.optBoolean("rawUsesXdns", false),
        )
    }

    // Writes every constructor field under the key that fromJson reads back. The protocol is
    // stored by its enum name so that Protocol.valueOf can restore it.
    fun toJson(): JSONObject = JSONObject().apply {
        put("protocol", protocol.name)
        put("name", name)
        put("address", address)
        put("port", port)
        put("uuid", uuid)
        put("encryption", encryption)
        put("flow", flow)
        put("alterId", alterId)
        put("method", method)
        put("password", password)
        put("network", network)
        put("security", security)
        put("sni", sni)
        put("fingerprint", fingerprint)
        put("publicKey", publicKey)
        put("shortId", shortId)
        put("path", path)
        put("host", host)
        put("serviceName", serviceName)
        put("mode", mode)
        put("alpn", alpn)
        put("verifyPeerCertByName", verifyPeerCertByName)
        put("pinnedPeerCertSha256", pinnedPeerCertSha256)
        put("kcpMtu", kcpMtu)
        put("kcpTti", kcpTti)
        put("kcpUplinkCapacity", kcpUplinkCapacity)
        put("kcpDownlinkCapacity", kcpDownlinkCapacity)
        put("kcpCongestion", kcpCongestion)
        put("kcpSeed", kcpSeed)
        put("kcpHeaderType", kcpHeaderType)
        put("extra", extra)
        put("finalmask", finalmask)
        put("olcrtcUri", olcrtcUri)
        put("olcrtcCarrier", olcrtcCarrier)
        put("olcrtcTransport", olcrtcTransport)
        put("olcrtcRoomId", olcrtcRoomId)
        put("olcrtcClientId", olcrtcClientId)
        put("olcrtcKeyHex", olcrtcKeyHex)
        put("olcrtcVp8Fps", olcrtcVp8Fps)
        put("olcrtcVp8BatchSize", olcrtcVp8BatchSize)
        put("rawXrayConfig", rawXrayConfig)
        put("hasBalancer", hasBalancer)
        put("rawHasFinalmask", rawHasFinalmask)
        // The raw-config flags are stored as given and are not recomputed from rawXrayConfig. They
        // keep whatever values the entry was created with.
        put("rawUsesXdns", rawUsesXdns)
    }
}
