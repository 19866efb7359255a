/*
 * Turns a raw finalmask string into a JSONObject, then builds a summary: the "tcp" and "udp"
 * arrays become readable layer labels, and "quicParams" becomes label/value rows. The result is
 * null when the text is not a JSON object or nothing in it is recognised.
 */
package cloud.raldaza.app.data.parser

import org.json.JSONArray
import org.json.JSONObject

/** Парсит finalmask описательно; null если поля нет/оно не распознаётся. */
fun parseFinalmask(rawFinalmask: String): FinalmaskSummary? {
    val s = rawFinalmask.trim()
    // Text not starting with a brace is rejected before parsing. Leading whitespace was already
    // trimmed.
    if (!s.startsWith("{")) return null
    val obj = runCatching { JSONObject(s) }.getOrNull() ?: return null
    return summarizeFinalmask(obj)
}

fun summarizeFinalmask(finalmask: JSONObject): FinalmaskSummary? {
    val summary = FinalmaskSummary(
        tcp = layers(finalmask.optJSONArray("tcp")),
        udp = layers(finalmask.optJSONArray("udp")),
        quicParams = quicRows(finalmask.optJSONObject("quicParams"))
    )
    // Null when all three lists are empty, so {"tcp":[]} yields null.
    return summary.takeUnless { it.isEmpty }
}

private fun layers(arr: JSONArray?): List<FinalmaskLayer> {
    if (arr == null) return emptyList()
    val out = ArrayList<FinalmaskLayer>()
    for (i in 0 until arr.length()) {
        // Entries that are not objects, or that have a blank type, are skipped silently.
        val item = arr.optJSONObject(i) ?: continue
        val type = item.optString("type")
        if (type.isBlank()) continue
        out.add(FinalmaskLayer(finalmaskLayerLabel(type, item.optJSONObject("settings"))))
    }
    return out
}

/**
 * Types match case-insensitively, and unknown types are shown as given. For mkcp-legacy, missing
 * settings or header gives "mKCP", and header "Foo" gives "Под foo".
 */
private fun finalmaskLayerLabel(type: String, settings: JSONObject?): String =
    when (type.lowercase()) {
        "salamander" -> "Salamander"
        "xdns" -> "Туннель в DNS"
        "xicmp" -> "Туннель в ICMP"
        "xmc" -> "Под Minecraft"
        "sudoku" -> "Sudoku"
        "mkcp-legacy" -> when ((settings?.optString("header") ?: "").lowercase()) {
            "wechat" -> "Под WeChat"
            "dtls" -> "Под DTLS"
            "wireguard" -> "Под WireGuard"
            "dns" -> "Под DNS"
            "utp" -> "Под uTP (торрент)"
            "srtp" -> "Под SRTP (видеозвонок)"
            "" -> "mKCP"
            else -> "Под ${(settings?.optString("header") ?: "").lowercase()}"
        }
        "fragment" -> "Фрагментация"
        "header-custom" -> "Своё рукопожатие"
        "realm" -> "Realm"
        "noise" -> "Шум"
        else -> type
    }

private fun quicRows(q: JSONObject?): List<Pair<String, String>> = buildList {
    if (q == null) return@buildList
    q.optString("congestion").takeIf { it.isNotBlank() }?.let { add("Конгешн" to it) }
    val up = q.optString("brutalUp").takeIf { it.isNotBlank() }
    val down = q.optString("brutalDown").takeIf { it.isNotBlank() }
    if (up != null || down != null) {
        // Up "100" alone gives "↑ 100". When both are present they are joined with three spaces.
        val bw = listOfNotNull(up?.let { "↑ $it" }, down?.let { "↓ $it" }).joinToString("   ")
        add("Полоса" to bw)
    }
    q.optJSONObject("udpHop")?.let { hop ->
        val ports = hop.optString("ports").takeIf { it.isNotBlank() }
        val interval = hop.optString("interval").takeIf { it.isNotBlank() }
        if (ports != null) {
            // Interval is used only alongside ports: ports "1000-2000" with interval "30" gives
            // "1000-2000, каждые 30 с".
            add("Port hopping" to ports + (interval?.let { ", каждые $it с" } ?: ""))
        }
    }
}
