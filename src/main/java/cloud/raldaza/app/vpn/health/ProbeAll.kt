package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.vpn.XrayProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel

// Probes every candidate concurrently; the slots channel bounds how many probes run at
// once. Results keep the order of the input list.
internal suspend fun CoroutineScope.probeAll(
    targets: List<Candidate>,
    slots: Channel<Int>,
    probe: XrayProbe,
    dns: List<String>,
    checkUrl: String,
): List<HealthEntry> = targets.map { cand ->
    async { probeCandidate(cand, slots, probe, dns, checkUrl) }
}.awaitAll()
