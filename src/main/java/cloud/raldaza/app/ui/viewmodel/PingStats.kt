package cloud.raldaza.app.ui.viewmodel

/**
 * Результат замера пинга.
 */
data class PingStats(
    val avg: Long,
    val jitter: Long?
)
