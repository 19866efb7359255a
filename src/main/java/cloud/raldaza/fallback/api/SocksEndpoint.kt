package cloud.raldaza.fallback.api

/**
 * Endpoint, где локальный SOCKS5 listener принимает соединения. Возвращается
 * [OlcrtcTunnel.start].
 */
data class SocksEndpoint(
    /** Хост, по умолчанию `127.0.0.1`. */
    val host: String = "127.0.0.1",
    /** Локальный TCP-порт SOCKS5 inbound. */
    val port: Int,
)
