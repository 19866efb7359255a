/*
 * Turns one core log line into at most one BalancerLogEvent. A cheap substring check picks the
 * observatory or detour path, then a regex pulls out the fields; lines matching neither path give
 * null.
 */
package cloud.raldaza.app.vpn.balancer

import kotlin.math.roundToLong

/**
 * Extracts [BalancerLogEvent]s from raw core log lines.
 */
object BalancerLogParser {

    private const val OBSERVATORY_MARKER = "app/observatory:"
    private const val DETOUR_MARKER = "taking detour ["

    // "the outbound <tag> is alive:<rtt-seconds>"  e.g. is alive:0.51378685
    private val ALIVE = Regex("""the outbound (\S+) is alive:([0-9.]+)""")
    // "the outbound <tag> is dead: <reason>"
    private val DEAD = Regex("""the outbound (\S+) is dead:\s*(.*)""")
    // "taking detour [<tag>] for [<destination>]"
    private val DETOUR = Regex("""taking detour \[([^]]*)] for \[([^]]*)]""")

    /**
     * The observatory marker is tested first, so a line holding both markers is parsed only as an
     * observation.
     */
    fun parse(line: String): BalancerLogEvent? = when {
        OBSERVATORY_MARKER in line -> parseObservation(line)
        DETOUR_MARKER in line -> parseDetour(line)
        else -> null
    }

    private fun parseObservation(line: String): BalancerLogEvent? {
        ALIVE.find(line)?.let { m ->
            val seconds = m.groupValues[2].toDoubleOrNull() ?: return@let
            return BalancerLogEvent.Observation(
                tag = m.groupValues[1],
                alive = true,
                delayMs = (seconds * 1000).roundToLong(),
                error = null,
            )
        }
        // An empty or whitespace-only reason becomes a null error.
        DEAD.find(line)?.let { m ->
            return BalancerLogEvent.Observation(
                tag = m.groupValues[1],
                alive = false,
                delayMs = null,
                error = m.groupValues[2].trim().ifEmpty { null },
            )
        }
        return null
    }

    private fun parseDetour(line: String): BalancerLogEvent? {
        val m = DETOUR.find(line) ?: return null
        val tag = m.groupValues[1].trim()
        // A detour with a blank tag is dropped, but an empty destination is kept.
        if (tag.isEmpty()) return null
        return BalancerLogEvent.Detour(tag = tag, destination = m.groupValues[2].trim())
    }
}
