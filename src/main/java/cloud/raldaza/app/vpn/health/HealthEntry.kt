/*
 * Holds one profile's health-check result and maps it to and from JSON. toJson leaves out empty
 * tags and link, drops ms unless the check succeeded with a positive time, and writes err only on
 * failure; fromJson fills missing keys with defaults.
 */
package cloud.raldaza.app.vpn.health

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One profile's health-check result, serializable to and from JSON.
 */
data class HealthEntry(
    val fmt: String,
    val name: String,
    val proto: String,
    val endpoints: List<String>,
    val tags: List<String> = emptyList(),
    val link: String = "",
    val ok: Boolean,
    val ms: Long = 0,
    val err: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("fmt", fmt)
        put("name", name)
        put("proto", proto)
        put("endpoints", JSONArray(endpoints))
        if (tags.isNotEmpty()) put("tags", JSONArray(tags))
        if (link.isNotEmpty()) put("link", link)
        put("ok", ok)
        // For example, ok with ms 0 writes no "ms" key, and fromJson reads it back as 0.
        if (ok && ms > 0) put("ms", ms)
        // A failed entry always carries err, with blank text sent as "other".
        if (!ok) put("err", err.ifBlank { "other" })
    }

    companion object {
        /**
         * Missing keys become "", false or 0, and strings() drops blank array items and gives an
         * empty list for a missing array.
         */
        fun fromJson(json: JSONObject): HealthEntry = HealthEntry(
            fmt = json.optString("fmt"),
            name = json.optString("name"),
            proto = json.optString("proto"),
            endpoints = json.optJSONArray("endpoints").strings(),
            tags = json.optJSONArray("tags").strings(),
            link = json.optString("link"),
            ok = json.optBoolean("ok"),
            ms = json.optLong("ms"),
            err = json.optString("err"),
        )
    }
}
