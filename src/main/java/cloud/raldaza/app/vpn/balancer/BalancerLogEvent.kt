package cloud.raldaza.app.vpn.balancer

/** One interesting event scraped out of a line of core log output. */
sealed interface BalancerLogEvent {
    /** A balancer probe result: the balancer measured outbound [tag]. */
    data class Observation(
        val tag: String,
        val alive: Boolean,
        /** RTT in ms for an alive outbound; null for a dead one. */
        val delayMs: Long?,
        /** The observatory's verdict for a dead outbound; null for an alive one. */
        val error: String?,
    ) : BalancerLogEvent

    /** A connection the balancer routed through [tag] to [destination]. */
    data class Detour(val tag: String, val destination: String) : BalancerLogEvent
}
