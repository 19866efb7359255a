package cloud.raldaza.app.vpn

import java.net.HttpURLConnection
import java.net.URL

/**
 * Probes one direct-Internet endpoint with a plain (non-proxied) HTTP GET.
 * Only responses in the `200..399` range count as reachable.
 */
internal class DirectUrlProbe(
    private val url: String,
    private val timeoutMs: Int,
) {
    operator fun invoke(): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply counts as reachable by itself.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            try {
                val code = connection.responseCode
                code in 200..399
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            false
        }
    }
}
