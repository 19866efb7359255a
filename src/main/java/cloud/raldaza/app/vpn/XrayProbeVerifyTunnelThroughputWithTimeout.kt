package cloud.raldaza.app.vpn

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * The cleanup contract below is: whichever branch exits (success, timeout, or caller
 * cancellation), the downloader coroutine is cancelled AND every registered upstream
 * connection is aborted.
 */
internal suspend fun XrayProbe.verifyTunnelThroughputWithTimeout(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    xdns: Boolean,
    port: Int,
): Long {
    // Holds the upstream connections the downloader registers, so every exit path can abort them.
    val registry = XrayProbe.ConnectionRegistry()
    val downloadJob = scope.async(dispatcher) {
        // downloadFromAny does blocking socket I/O; runInterruptible turns cancellation of
        // this Job into an interrupt of the executing thread so the blocking calls return.
        runInterruptible { downloadFromAny(port, xdns, registry) }
    }
    return try {
        // The xdns path gets 25 seconds, the plain path 6 seconds.
        val timeoutMs = if (xdns) XrayProbe.XDNS_PROBE_TIMEOUT_MS.toLong() else XrayProbe.VERIFY_TIMEOUT_MS.toLong()
        // withTimeout cancels only this await, not downloadJob, which lives in the outer scope, so
        // every exit cancels the job explicitly.
        val result = withTimeout(timeoutMs) { downloadJob.await() }
        downloadJob.cancel()
        registry.abortAll()
        result
    } catch (e: Throwable) {
        // Timeout, outer-scope cancellation, or thrown probe error — same cleanup for all.
        downloadJob.cancel()
        registry.abortAll()
        throw e
    }
}
