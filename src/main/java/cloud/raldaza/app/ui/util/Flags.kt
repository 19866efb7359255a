package cloud.raldaza.app.ui.util

import java.util.Locale

/**
 * Maps an ISO-3166-1 alpha-2 country code (any case) to its regional-indicator
 * flag emoji (e.g. "ru" -> "🇷🇺"). Returns null for anything that isn't a
 * 2-letter country code.
 */
fun flagEmoji(countryCode: String?): String? {
    val code = countryCode ?: return null
    if (code.length != 2) return null
    val cc = code.uppercase(Locale.ROOT)
    if (!cc.all { it in 'A'..'Z' }) return null
    val base = 0x1F1E6
    val first = cc[0] - 'A'
    val second = cc[1] - 'A'
    return String(Character.toChars(base + first)) + String(Character.toChars(base + second))
}

/**
 * Splits a leading flag emoji off a name, e.g. "🇳🇱 NL основной" ->
 * ("🇳🇱", "NL основной"). The flag is either a two-regional-indicator country
 * flag (🇳🇱) or a subdivision flag (black flag followed by tag characters).
 * Returns (null, name) when no flag is present.
 */
fun splitLeadingFlag(name: String): Pair<String?, String> {
    val s = name.trimStart()
    if (s.isEmpty()) return null to name
    val first = s.codePointAt(0)
    val firstLen = Character.charCount(first)
    // Two regional indicators → country flag.
    if (first in 0x1F1E6..0x1F1FF && s.length > firstLen) {
        val second = s.codePointAt(firstLen)
        if (second in 0x1F1E6..0x1F1FF) {
            val end = firstLen + Character.charCount(second)
            return s.substring(0, end) to s.substring(end).trimStart()
        }
    }
    // Black flag → subdivision flag: black flag + tag characters (U+E0020..U+E007F).
    if (first == 0x1F3F4) {
        var i = firstLen
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (cp in 0xE0020..0xE007F) {
                i += Character.charCount(cp)
            } else break
        }
        // Only a flag if at least one tag character follows the black flag.
        if (i > firstLen) {
            return s.substring(0, i) to s.substring(i).trimStart()
        }
    }
    return null to name
}

/**
 * Region code for a flag emoji. Handles both forms:
 *  - country flag (two regional indicators): "🇳🇱" -> "nl"
 *  - subdivision flag (black flag + tag letters), e.g. tags "gbeng" -> "gb-eng"
 * Returns null for anything else.
 */
fun flagAssetCode(flag: String?): String? {
    if (flag.isNullOrEmpty()) return null
    val first = flag.codePointAt(0)
    val firstLen = Character.charCount(first)

    if (first in 0x1F1E6..0x1F1FF && flag.length > firstLen) {
        val second = flag.codePointAt(firstLen)
        if (second in 0x1F1E6..0x1F1FF) {
            val a = (first - 0x1F1E6 + 'a'.code).toChar()
            val b = (second - 0x1F1E6 + 'a'.code).toChar()
            return "$a$b"
        }
        return null
    }

    if (first == 0x1F3F4) {
        val sb = StringBuilder()
        var i = firstLen
        while (i < flag.length) {
            val cp = flag.codePointAt(i)
            // Collect tag letters a..z; stop at the first other code point.
            if (cp !in 0xE0061..0xE007A) break
            sb.append((cp - 0xE0000).toChar())
            i += Character.charCount(cp)
        }
        return if (sb.length > 2) "${sb.substring(0, 2)}-${sb.substring(2)}" else null
    }
    return null
}
