package cloud.raldaza.app.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Launches one concurrent reachability check per probe URL and succeeds
 * if any of them reaches the Internet.
 */
internal class ParallelDirectUrlProbe(private val timeoutMs: Int) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Every URL is probed and awaited; an empty list yields false.
        val results = XrayProbe.DIRECT_PROBE_URLS.map { url ->
            scope.async { DirectUrlProbe(url, timeoutMs)() }
        }.awaitAll()
        return results.any { it }
    }
}
