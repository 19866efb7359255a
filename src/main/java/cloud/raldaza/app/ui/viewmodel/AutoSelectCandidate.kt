package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Protocol

/**
 * Кандидат для авто-выбора сервера с измеренной задержкой.
 * [jitterMs] — джиттер (null, если не измерен).
 */
internal data class AutoSelectCandidate(
    val entry: IndexedServer,
    val latencyMs: Long,
    val jitterMs: Long?
) {
    /**
     * Read from the server's protocol on every access rather than stored with the candidate.
     */
    val isHysteria2: Boolean get() = entry.server.protocol == Protocol.HYSTERIA2
}
