/*
 * Downloads a monitored feed for one URL and format over a given network, keeping a disk copy of
 * the body and its ETag so an unchanged response can be served from cache. invoke resolves the
 * cache files once and makes a direct attempt. Only an IOException triggers a second attempt,
 * through the tunnel proxy, and only if one exists. Each attempt checks for cancellation and probe
 * availability, then returns the body together with any parsed health report. Status codes other
 * than 200 or a usable 304 end up as PanelStatus failures inside the Result.
 */
package cloud.raldaza.app.vpn.health

import android.content.Context
import android.net.Network
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.health.HealthReporter.Fetched
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.net.readCancellable
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.readText
import kotlin.io.use
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private class CachedFeedFetcher(
    private val app: Context,
    private val url: String,
    private val format: String,
    private val network: Network,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Fetched> {
        val (outFile, etagFile) = HealthReporter.cacheFiles(app, url, format)
        // Captures the caller's coroutine context so that attempt can check for cancellation
        // before each try, including the proxy retry.
        val call = coroutineContext
        return runCatching { attempt(call, app, url, format, network, scope, outFile, etagFile, proxy = null) }
            // При IOException повторяем попытку через прокси туннеля, если он есть.
            .recoverCatching { e ->
                if (e !is IOException) throw e
                // With no tunnel proxy, the original IOException is rethrown, so the Result
                // carries the first failure.
                val tunnelProxy = HealthReporter.tunnelProxy(app) ?: throw e
                attempt(call, app, url, format, network, scope, outFile, etagFile, proxy = tunnelProxy)
            }
    }

    private suspend fun attempt(
        coroutineContext: CoroutineContext,
        app: Context,
        url: String,
        format: String,
        network: Network,
        scope: CoroutineScope,
        outFile: File,
        etagFile: File,
        proxy: Proxy?,
    ): Fetched {
        coroutineContext.ensureActive()
        if (!NetworkMonitor.canProbe(app)) error("VPN выключен или сеть недоступна")
        val conn = HealthReporter.open(HealthCodec.monitorUrl(url, format), network, proxy)
        return conn.readCancellable {
            conn.setRequestProperty("x-raldaza-monitor", "1")
            val cachedEtag = runCatching { etagFile.readText() }.getOrNull()
            // The ETag is sent only when the body file also exists, because a 304 reply needs a
            // cached body to return.
            if (!cachedEtag.isNullOrBlank() && outFile.exists()) {
                conn.setRequestProperty("If-None-Match", cachedEtag)
            }
            val code = conn.responseCode
            val rawReport = conn.getHeaderField("raldaza-health-report")
            val health = rawReport?.let { HealthCodec.parseEvery(it) }
            // A 304 that arrives with no cached body falls through to the next check and fails as
            // PanelStatus(304).
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && outFile.exists()) {
                CoreLogStore.append("Health: выдача $format не изменилась (304), взята из кэша")
                return@readCancellable Fetched(outFile.readText(), health)
            }
            if (code != HttpURLConnection.HTTP_OK) throw HealthReporter.PanelStatus(code)
            // Reads the body through readBytesLimited with a limit of 16_777_216 bytes (16 MiB)
            // and decodes it as UTF-8.
            val text = conn.inputStream.use { String(with(HealthReporter) { it.readBytesLimited(16_777_216) }, Charsets.UTF_8) }
            val newEtag = conn.getHeaderField("ETag")
            // Failures while writing the cache are swallowed, and the fresh text is still
            // returned.
            runCatching {
                if (!newEtag.isNullOrBlank()) {
                    outFile.parentFile?.mkdirs()
                    outFile.writeText(text)
                    etagFile.writeText(newEtag)
                } else {
                    // With no ETag, the old cache is deleted so that a stale body is not kept
                    // alongside the new response.
                    outFile.delete()
                    etagFile.delete()
                }
            }
            Fetched(text, health)
        }
    }
}
