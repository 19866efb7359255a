/*
 * Builds a health report and delivers it by putting the value in a request header on url. attempt
 * returns a Delivered with the response code, a positive Retry-After in seconds, and the interval
 * parsed from the raldaza-health-report header.
 */
package cloud.raldaza.app.vpn.health

import android.content.Context
import android.net.Network
import cloud.raldaza.app.vpn.net.NetworkMonitor
import cloud.raldaza.app.vpn.net.readCancellable
import java.io.IOException
import java.net.Proxy
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// Доставка отчёта. Сначала без прокси по сети network; если эта попытка
// упала с IOException и у собственного tun есть прокси — ещё одна попытка
// через него. Любая ошибка возвращается как неудачный Result.
internal suspend fun deliverHealth(
    app: Context,
    url: String,
    network: Network,
    value: String
): Result<HealthReporter.Delivered> {
    // The context is captured once so each attempt, including the proxy retry, can check for
    // cancellation before opening a connection.
    val ctx = coroutineContext
    return runCatching { attempt(ctx, app, url, network, value, proxy = null) }
        .recoverCatching { error ->
            when (error) {
                is IOException -> HealthReporter.tunnelProxy(app)
                    ?.let { attempt(ctx, app, url, network, value, it) }
                    ?: throw error
                else -> throw error
            }
        }
}

private suspend fun attempt(
    ctx: CoroutineContext,
    app: Context,
    url: String,
    network: Network,
    value: String,
    proxy: Proxy?
): HealthReporter.Delivered {
    ctx.ensureActive()
    // A failed check throws IllegalStateException, which is not an IOException, so no proxy retry
    // follows.
    check(NetworkMonitor.canProbe(app)) { "VPN выключен или сеть недоступна" }
    val connection = HealthReporter.open(url, network, proxy)
    return connection.readCancellable {
        // Headers are set before responseCode is read, because HttpURLConnection accepts request
        // properties only before it connects.
        connection.setRequestProperty("x-raldaza-health", value)
        connection.setRequestProperty("Cache-Control", "no-cache")
        // For example, "Retry-After: 30" gives 30, while "0", a negative number or a date-form
        // value gives null.
        HealthReporter.Delivered(
            code = connection.responseCode,
            retryAfterSec = connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
                ?.takeIf { it > 0 },
            every = connection.getHeaderField("raldaza-health-report")
                ?.let { HealthCodec.parseEvery(it) }
        )
    }
}
