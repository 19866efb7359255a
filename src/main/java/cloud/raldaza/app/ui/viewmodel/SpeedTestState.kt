/*
 * Immutable snapshot of a speed test, where status names the current phase and both results stay
 * null by default.
 */
package cloud.raldaza.app.ui.viewmodel

/**
 * Состояние замера скорости.
 */
data class SpeedTestState(
    val status: Status = Status.IDLE,
    val liveMbps: Double = 0.0,
    /** Доля завершённой фазы. */
    val phaseProgress: Float = 0f,
    val downloadMbps: Double? = null,
    val uploadMbps: Double? = null,
    val error: String? = null
) {
    enum class Status { IDLE, DOWNLOAD, UPLOAD, DONE, FAILED }

    /**
     * True only for DOWNLOAD or UPLOAD, so IDLE, DONE and FAILED all read as not running.
     */
    val isRunning: Boolean get() = status == Status.DOWNLOAD || status == Status.UPLOAD
}
