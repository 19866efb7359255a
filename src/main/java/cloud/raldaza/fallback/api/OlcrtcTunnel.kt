package cloud.raldaza.fallback.api

import kotlinx.coroutines.flow.StateFlow

/**
 * Контроллер локального OlcrtcTunnel. Каждый инстанс создаётся через
 * [OlcrtcTunnelFactory.create] и публикует стрим [state].
 */
interface OlcrtcTunnel {

    /** Текущее состояние — hot flow, всегда содержит актуальное значение. */
    val state: StateFlow<TunnelState>

    /**
     * Поднять туннель по [link]. Возвращает [SocksEndpoint] при успехе — host:port,
     * куда направлять трафик.
     *
     * @return [Result.success] — endpoint активного туннеля; [Result.failure] — причина.
     */
    suspend fun start(link: OlcrtcLink): Result<SocksEndpoint>

    /**
     * Погасить tunnel и сбросить state в [TunnelState.Stopped].
     */
    suspend fun stop()

    /**
     * Probe-проверка [link] без полного запуска. Возвращает round-trip ms или failure.
     */
    suspend fun check(link: OlcrtcLink, timeoutMs: Long = 8_000L): Result<Long>

    /**
     * Лог событий туннеля: каждое событие добавляется как строка в список.
     */
    val logs: StateFlow<List<String>>
}
