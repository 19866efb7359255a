package cloud.raldaza.fallback.api

/**
 * Carrier — SFU, через который идёт туннель. Каждый carrier поддерживает не все
 * транспорты (см. [OlcrtcTransport] и extension [supports]).
 */
enum class OlcrtcCarrier(val wire: String) {
    /** Telemost. Транспорты: VP8 channel / video channel. */
    TELEMOST("telemost"),
    /** Jazz. Все 4 транспорта. */
    JAZZ("jazz"),
    /** WB Stream. Все 4 транспорта. */
    WBSTREAM("wbstream");

    companion object {
        /**
         * Exact, case-sensitive match on the wire string; unknown or empty input yields null
         * rather than an exception.
         */
        fun fromWire(s: String): OlcrtcCarrier? = entries.firstOrNull { it.wire == s }
    }
}
