package cloud.raldaza.app.vpn.state

/**
 * Events reported back about a tunnel attempt. [requestId] identifies the
 * attempt an event belongs to.
 */
sealed interface VpnEvent {
    /** The requestId of the attempt this event belongs to. */
    val requestId: Long

    /**
     * The tunnel attempt ended. [cause] is null for a clean end and non-null
     * for a failure.
     */
    data class AttemptEnded(override val requestId: Long, val cause: Throwable?) : VpnEvent

    /** The tunnel attempt came up on SOCKS port [socksPort]. */
    data class Connected(override val requestId: Long, val socksPort: Int) : VpnEvent
}
