package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.channels.Channel

// Takes a slot, probes the candidate on local port slot + 1100 and always hands the slot
// back; an empty channel suspends here until another probe returns its slot.
internal suspend fun probeCandidate(
    cand: Candidate,
    slots: Channel<Int>,
    probe: XrayProbe,
    dns: List<String>,
    checkUrl: String,
): HealthEntry {
    val base = HealthEntry(
        fmt = cand.fmt,
        name = HealthCodec.cutName(cand.server.name),
        proto = HealthCodec.proto(cand.server),
        endpoints = HealthCodec.endpoints(cand.server),
        tags = cand.tags,
        link = cand.link,
        ok = false,
    )
    // Received before try, so a wait cancelled here never hands back a slot it never held.
    val slot = slots.receive()
    try {
        val r = probe.pingServerAtIndex(cand.server, dns, slot + 1100, checkUrl, sampleCount = 2)
        val rtt = r.latencyMs
        return if (rtt != null) {
            // Clamped to 0..60000 ms; 75000 becomes 60000.
            base.copy(ok = true, ms = rtt.coerceIn(0L, HealthCodec.MAX_MS))
        } else {
            base.copy(err = HealthCodec.failCause(r.failure))
        }
    } finally {
        // trySend never suspends, so the slot goes back even after cancellation.
        slots.trySend(slot)
    }
}
