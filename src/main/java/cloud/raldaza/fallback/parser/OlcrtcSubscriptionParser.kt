package cloud.raldaza.fallback.parser

import cloud.raldaza.fallback.api.OlcrtcLink

/**
 * Парсер текстового файла-подписки с несколькими olcrtc://-ссылками.
 *
 * Формат (пустые строки, строки без `key: value` и все прочие строки игнорируются):
 *  - `#key: value` — общая мета подписки;
 *  - `##key: value` после olcrtc:// — мета этого сервера (до первой ссылки игнорируется);
 *  - `olcrtc://…` — сама ссылка; строки после неё до следующей olcrtc://
 *    принадлежат этому серверу.
 */
object OlcrtcSubscriptionParser {

    fun parse(text: String): Result<OlcrtcSubscription> = runCatching {
        val meta = mutableMapOf<String, String>()
        val servers = mutableListOf<OlcrtcServerEntry>()
        var pending = mutableMapOf<String, String>()
        var current: OlcrtcLink? = null

        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                // Must be checked before the single "#" branch, because "##" lines also start with
                // "#".
                line.startsWith("##") -> {
                    val kv = parseKv(line.removePrefix("##")) ?: return@forEach
                    // Server meta that appears before the first link has no server to attach to
                    // and is dropped.
                    if (current != null) pending[kv.first] = kv.second
                }
                line.startsWith("#") -> {
                    val kv = parseKv(line.removePrefix("#")) ?: return@forEach
                    meta[kv.first] = kv.second
                }
                line.startsWith("olcrtc://") -> {
                    // Stores the previous server with a snapshot of its meta before the map is
                    // replaced.
                    current?.let { servers += OlcrtcServerEntry(it, pending.toMap()) }
                    pending = mutableMapOf()
                    // One malformed link fails the whole subscription through runCatching.
                    current = OlcrtcUriParser.parse(line).getOrThrow()
                }
            }
        }
        // The last link has no following link to flush it, so it is stored here.
        current?.let { servers += OlcrtcServerEntry(it, pending.toMap()) }
        OlcrtcSubscription(meta = meta.toMap(), servers = servers.toList())
    }

    private fun parseKv(s: String): Pair<String, String>? {
        val i = s.indexOf(':')
        // Rejects lines with no colon or with nothing before it. Keys are lowercased, so "Name"
        // and "name" overwrite each other; the last one wins.
        if (i <= 0) return null
        val key = s.substring(0, i).trim().lowercase()
        val value = s.substring(i + 1).trim()
        if (key.isEmpty()) return null
        return key to value
    }
}
