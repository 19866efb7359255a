package cloud.raldaza.fallback.api

/**
 * Конфигурация tunnel — задаётся при создании через [OlcrtcTunnelFactory].
 *
 * @param socksPort локальный порт SOCKS5 inbound. Дефолт 1080.
 * @param dnsServer DNS-резолвер внутри туннеля. Дефолт 1.1.1.1:53.
 * @param readyTimeoutMs сколько ждать готовности туннеля. Дефолт 30s.
 */
data class OlcrtcConfig(
    val socksPort: Int = 1080,
    val dnsServer: String = "1.1.1.1:53",
    val readyTimeoutMs: Long = 30_000L,
)
