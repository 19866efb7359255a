package cloud.raldaza.fallback.api

/**
 * Состояние tunnel'а как видит UI. Публикуется через StateFlow на [OlcrtcTunnel].
 * Sealed — UI делает when exhaustive.
 */
sealed class TunnelState {

    /** Ничего не запущено. */
    data object Idle : TunnelState()

    /** start() принят, туннель ещё не готов. */
    data object Starting : TunnelState()

    /** Tunnel поднят — local SOCKS5 слушает [endpoint]. */
    data class Active(val endpoint: SocksEndpoint) : TunnelState()

    /** Ошибка на любом этапе. [reason] — текст для UI. */
    data class Failed(val reason: String) : TunnelState()

    /** Туннель остановлен. */
    data object Stopped : TunnelState()
}
