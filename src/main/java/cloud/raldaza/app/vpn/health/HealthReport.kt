/*
 * Builds the JSON payload for a device probe report: fixed schema and client fields, the app and
 * probe fields, network flags in a nested object, and each result serialized by its own toJson.
 */
package cloud.raldaza.app.vpn.health

import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-measured probe report. Blank [core], [ip] and [netType] are left out of [toJson].
 */
data class HealthReport(
    val version: String,
    val core: String,
    val at: Long,
    val ip: String,
    val netType: String,
    val direct: Boolean,
    val vpn: Boolean,
    val mode: String,
    val foreignVpn: Boolean = false,
    val results: List<HealthEntry>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // Schema number 1 is written on every report, separate from the app version field.
        put("v", 1)
        put("client", "raldaza-android")
        put("version", version)
        if (core.isNotBlank()) put("core", core)
        put("at", at)
        if (ip.isNotBlank()) put("ip", ip)
        if (netType.isNotBlank()) put("netType", netType)
        put("net", JSONObject().put("direct", direct).put("vpn", vpn).put("mode", mode).put("foreignVpn", foreignVpn))
        // Results keep list order, and an empty list still yields an empty array.
        put("results", JSONArray().apply { results.forEach { put(it.toJson()) } })
    }
}
