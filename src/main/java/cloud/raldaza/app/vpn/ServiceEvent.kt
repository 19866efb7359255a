package cloud.raldaza.app.vpn

/**
 * Events reported by the VPN service. Established and Failed carry the attemptId
 * of the connection attempt they belong to.
 */
sealed interface ServiceEvent {
    /**
     * The service reported itself stopped. Carries no attemptId.
     */
    data object Stopped : ServiceEvent

    /**
     * Comparing attemptId with the current attempt lets events from an earlier attempt be told
     * apart.
     */
    data class Established(val socksPort: Int, val attemptId: Long) : ServiceEvent
    data class Failed(val reason: String, val attemptId: Long) : ServiceEvent
}
