/*
 * State of one debug trace: status, server, stage, outcome and optional file path.
 */
package cloud.raldaza.app.ui.viewmodel

data class DebugTraceState(
    val status: Status = Status.IDLE,
    val serverKey: String? = null,
    val serverName: String = "",
    val stage: String = "",
    val success: Boolean = false,
    val message: String = "",
    val filePath: String? = null
) {
    enum class Status { IDLE, RUNNING, DONE }

    /**
     * Derived from status, so it never disagrees with it.
     */
    val isRunning: Boolean
        get() = status == Status.RUNNING
}
