package cloud.raldaza.app.vpn.health

import org.json.JSONArray

/**
 * A null array gives an empty list; blank items are skipped.
 */
internal fun JSONArray?.strings(): List<String> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf { s -> s.isNotBlank() } }
}
