package cloud.raldaza.fallback.api

/**
 * Транспорт — как кодируются данные внутри WebRTC-канала. Совместим только с частью carrier'ов
 * (см. matrix [supports]).
 */
enum class OlcrtcTransport(val wire: String) {
    /** SCTP DataChannel. Только JAZZ / WBSTREAM. */
    DATACHANNEL("datachannel"),
    /** RTP VP8 video framing. Поддерживается всеми carrier'ами. */
    VP8CHANNEL("vp8channel"),
    /** RTP video с SEI-полезной нагрузкой. Только JAZZ / WBSTREAM. */
    SEICHANNEL("seichannel"),
    /** Videochannel-pipe. Поддерживается всеми carrier'ами. */
    VIDEOCHANNEL("videochannel");

    companion object {
        /**
         * Any string that is not an exact wire value yields null, so callers must handle unknown
         * transports themselves.
         */
        fun fromWire(s: String): OlcrtcTransport? = entries.firstOrNull { it.wire == s }
    }
}

/**
 * Поддержка комбинации carrier × transport.
 */
fun OlcrtcCarrier.supports(transport: OlcrtcTransport): Boolean = when (this) {
    // TELEMOST accepts only the two video transports, so DATACHANNEL and SEICHANNEL return false.
    OlcrtcCarrier.TELEMOST ->
        transport == OlcrtcTransport.VP8CHANNEL || transport == OlcrtcTransport.VIDEOCHANNEL
    OlcrtcCarrier.JAZZ -> true
    OlcrtcCarrier.WBSTREAM -> true
}
