package cloud.raldaza.app.data.model

import org.json.JSONObject

/**
 * Subscription metadata: usage stats (traffic/expiry), subscription settings
 * (update interval) and informational fields (announce, support, web page).
 */
data class SubscriptionInfo(
    val announce: String = "",
    val supportUrl: String = "",
    val webPageUrl: String = "",
    /** Hours between subscription refreshes. 0 = not set. */
    val updateIntervalHours: Int = 0,
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expireEpochSec: Long = 0,
    /** Health report interval in seconds. 0 = not set. */
    val healthReportSec: Int = 0,
) {
    /** True when any traffic or expiry value is set. */
    val hasUsage: Boolean get() = upload > 0 || download > 0 || total > 0 || expireEpochSec > 0

    /** True when any field carries data. */
    val hasAny: Boolean get() = announce.isNotBlank() || supportUrl.isNotBlank()
            || webPageUrl.isNotBlank() || updateIntervalHours > 0 || healthReportSec > 0 || hasUsage

    /** Used bytes (upload + download). */
    val usedBytes: Long get() = upload + download

    /**
     * Keys here must match those read in fromJson. Renaming one side silently turns that field
     * into its default after a round trip.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("announce", announce)
        put("supportUrl", supportUrl)
        put("webPageUrl", webPageUrl)
        put("updateIntervalHours", updateIntervalHours)
        put("upload", upload)
        put("download", download)
        put("total", total)
        put("expireEpochSec", expireEpochSec)
        put("healthReportSec", healthReportSec)
    }

    companion object {
        fun fromJson(json: JSONObject?): SubscriptionInfo {
            // A null object yields the all-default instance, whose hasUsage and hasAny are both
            // false.
            if (json == null) return SubscriptionInfo()
            // Absent keys fall back to empty strings and zeros, which the fields treat as "not
            // set", so JSON lacking a field still parses.
            return SubscriptionInfo(
                announce = json.optString("announce", ""),
                supportUrl = json.optString("supportUrl", ""),
                webPageUrl = json.optString("webPageUrl", ""),
                updateIntervalHours = json.optInt("updateIntervalHours", 0),
                upload = json.optLong("upload", 0),
                download = json.optLong("download", 0),
                total = json.optLong("total", 0),
                expireEpochSec = json.optLong("expireEpochSec", 0),
                healthReportSec = json.optInt("healthReportSec", 0),
            )
        }
    }
}
