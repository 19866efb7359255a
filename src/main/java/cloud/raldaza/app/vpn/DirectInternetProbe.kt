package cloud.raldaza.app.vpn

import kotlinx.coroutines.coroutineScope

/**
 * Checks each URL in [XrayProbe.DIRECT_PROBE_URLS] via a plain (non-proxied)
 * HTTP request.
 *
 * Returns true if *any* URL is reachable within [timeoutMs] ms each.
 * Returns false when all of them fail.
 */
internal class DirectInternetProbe(private val timeoutMs: Int) {
    /**
     * This scope returns only after every probe started inside it has finished.
     */
    suspend operator fun invoke(): Boolean = coroutineScope {
        ParallelDirectUrlProbe(timeoutMs)(this)
    }
}
