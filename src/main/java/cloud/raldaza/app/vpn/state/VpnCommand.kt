package cloud.raldaza.app.vpn.state

/**
 * Inputs the state machine reacts to.
 *
 * Sources:
 *  1. UI intents (Connect, Disconnect, Cancel).
 *  2. Transport callbacks (TransportEstablished/Failed/Stopped).
 *  3. Timers (WatchdogTimeout).
 *
 * Transport and timer commands carry an epoch so stale events from an
 * abandoned attempt can be recognised and dropped. They do not carry a
 * `requestId`; request correlation happens at the surface where a
 * caller waits on a specific event ([connectAndAwait]).
 */
sealed interface VpnCommand {
    /**
     * requestId is the id the matching VpnEvent carries, which lets connectAndAwait pick out its
     * own result among other attempts.
     */
    data class Connect(
        val requestId: Long,
        val server: ServerRef,
        val spec: TunnelSpec,
        val origin: ConnectOrigin = ConnectOrigin.USER,
    ) : VpnCommand

    data class Disconnect(val reason: String) : VpnCommand

    /**
     * Carries no payload, so a single shared instance serves every Cancel.
     */
    data object Cancel : VpnCommand

    /** Transport reported success. */
    data class TransportEstablished(val epoch: Long, val socksPort: Int) : VpnCommand

    /** Transport reported failure. */
    data class TransportFailed(val epoch: Long, val cause: Throwable) : VpnCommand

    /** Transport reported a stop. */
    data class TransportStopped(val epoch: Long) : VpnCommand

    /** Watchdog timer expired. */
    data class WatchdogTimeout(val epoch: Long) : VpnCommand
}
