package cloud.raldaza.app.ui.viewmodel

/**
 * State of the add-subscription flow: loading / success / error feedback,
 * with the subscription title, its server count and an optional message.
 */
data class AddSubscriptionFlow(
    val status: Status = Status.IDLE,
    val title: String? = null,
    val serverCount: Int = 0,
    val message: String? = null,
) {
    enum class Status { IDLE, LOADING, SUCCESS, ERROR }
}
