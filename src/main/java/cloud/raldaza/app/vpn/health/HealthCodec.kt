package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.ProbeStartException
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.zip.GZIPOutputStream
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure helpers for the Raldaza health reporting protocol: gzip, the header
 * budget, gating math, address handling, the power tiers, and error sanitising.
 */
object HealthCodec {
    const val HEADER_ADVERT = "raldaza-health-report"
    const val HEADER_CAPABILITY = "x-raldaza-health-cap"
    const val HEADER_REPORT = "x-raldaza-health"
    const val HEADER_MONITOR = "x-raldaza-monitor"
    /// Health protocol capability version.
    const val CAPABILITY = "2"
    const val CLIENT = "raldaza-android"

    /// Lower bound for any granted gap (5 min).
    private const val MIN_EVERY_MS = 5 * 60_000L
    /// Minimum gap when unmetered but on battery (30 min).
    private const val UNPLUGGED_GAP_MS = 30 * 60_000L
    /// Minimum gap on a metered network (1 h).
    private const val METERED_GAP_MS = 60 * 60_000L
    const val MAX_MS = 60_000L

    const val MAX_RESULTS = 200
    const val MAX_NAME = 120
    /// Cap on the endpoints and tags reported per config.
    const val MAX_ENDPOINTS = 16
    const val ECONOMY_TARGETS = 8
    /// Largest encoded report header value.
    const val HEADER_MAX = 7_000

    /// Xray-core outbound protocols that are not proxies.
    private val NON_PROXY = setOf("freedom", "blackhole", "dns", "loopback")

    /** Seconds from a grant header value (before the first `;`), or 0 when missing or malformed; never negative. */
    fun parseEvery(header: String?): Int =
        header?.substringBefore(';')?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0

    /**
     * [url] with its `format` query parameter set to [format]: an existing
     * `format` is replaced (later duplicates dropped), otherwise one is
     * appended; other parameters and the fragment are kept.
     */
    fun monitorUrl(url: String, format: String): String {
        val hash = url.indexOf('#')
        val (noFragment, fragment) = if (hash >= 0) url.substring(0, hash) to url.substring(hash)
        else url to ""
        val q = noFragment.indexOf('?')
        if (q < 0) return "$noFragment?format=$format$fragment"
        val base = noFragment.substring(0, q)
        val kept = noFragment.substring(q + 1).split('&').filter { it.isNotEmpty() }
        var seenFormat = false
        val rebuilt = kept.mapNotNull { param ->
            if (param.substringBefore('=') == "format") {
                if (seenFormat) null else "format=$format".also { seenFormat = true }
            } else param
        }.let { if (seenFormat) it else it + "format=$format" }
        return "$base?${rebuilt.joinToString("&")}$fragment"
    }

    /** True for configs without a real address (empty or `localhost`). */
    fun isStub(server: ServerConfig): Boolean =
        server.address == "" || server.address == "localhost"

    /**
     * Cadence identity of a schedule entry: the URL's path, or the URL
     * without query and fragment when it has no path past the host.
     */
    fun scheduleKey(url: String): String {
        val clean = url.substringBefore('#').substringBefore('?')
        val path = clean.substringAfter("://", clean).substringAfter('/', "")
        return if (path.isBlank()) clean else "/${path.trimEnd('/')}"
    }

    /**
     * Power tier driven by the panel grant: on a metered network or on battery
     * the minimum gap is raised to the hourly or half-hourly floor and
     * [Tier.subset] sampling is enabled.
     */
    fun tier(charging: Boolean, unmetered: Boolean, everySec: Int): Tier {
        val grantMs = (everySec * 1000L).coerceAtLeast(MIN_EVERY_MS)
        if (!unmetered) return Tier(maxOf(grantMs, METERED_GAP_MS), subset = true)
        if (!charging) return Tier(maxOf(grantMs, UNPLUGGED_GAP_MS), subset = true)
        return Tier(grantMs, subset = false)
    }

    data class Tier(val minGapMs: Long, val subset: Boolean)

    /**
     * Replaces http(s) URLs in error messages with `<host>` and strips
     * `/sub/<token>` paths.
     */
    fun sanitize(message: String): String {
        var out = Regex("https?://[^\\s\"']+").replace(message) {
            "<" + it.value.substringAfter("://").substringBefore('/') + ">"
        }
        out = Regex("/sub/[^\\s\"'?#]+").replace(out, "")
        return out
    }

    /** Everything, or a uniform random subset of [limit] when over budget. */
    fun <T> pickSubset(items: List<T>, limit: Int, random: Random = Random()): List<T> =
        if (items.size <= limit) items else items.shuffled(random).take(limit)

    /** Wire protocol string: leading proxy outbound's protocol for raw xray configs, else the enum name. */
    fun proto(server: ServerConfig): String {
        if (server.isRawConfig) {
            proxyOutbounds(server.rawXrayConfig).forEach { ob ->
                ob.optString("protocol").takeIf { it.isNotBlank() }?.let { return it.lowercase() }
            }
        }
        return server.protocol.name.lowercase()
    }

    /** Dial endpoints (`host:port`) of a config, at most [MAX_ENDPOINTS]. */
    fun endpoints(server: ServerConfig): List<String> {
        val out = LinkedHashSet<String>()
        fun add(address: String, port: Int) {
            val a = address.trim().removePrefix("[").removeSuffix("]")
            if (a.isEmpty() || port <= 0 || out.size >= MAX_ENDPOINTS) return
            out.add(if (a.contains(':')) "[$a]:$port" else "$a:$port")
        }
        if (!server.isRawConfig) {
            add(server.address, server.port)
            return out.toList()
        }
        // Only the provisioned endpoint fields of each proxy outbound are read.
        proxyOutbounds(server.rawXrayConfig).forEach { ob ->
            val s = ob.optJSONObject("settings") ?: return@forEach
            listOf("vnext", "servers").forEach { key ->
                val arr = s.optJSONArray(key) ?: return@forEach
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(it.optString("address"), it.portOf()) }
                }
            }
            add(s.optString("address"), s.portOf())
        }
        return out.toList()
    }

    /** Proxy outbound tags of a raw config; empty for other configs. */
    fun tags(server: ServerConfig): List<String> {
        if (!server.isRawConfig) return emptyList()
        val out = ArrayList<String>()
        proxyOutbounds(server.rawXrayConfig).forEach { ob ->
            ob.optString("tag").takeIf { it.isNotBlank() }?.let { out.add(it) }
        }
        return out.take(MAX_ENDPOINTS)
    }

    /** Fingerprint of a config link built from the SHA-256 digest of the trimmed line. */
    fun linkHash(line: String): String =
        MessageDigest.getInstance("SHA-256").digest(line.trim().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** [name] limited to [MAX_NAME] codepoints (never splitting a surrogate pair). */
    fun cutName(name: String): String {
        val cps = name.codePointCount(0, name.length)
        if (cps <= MAX_NAME) return name
        return name.substring(0, name.offsetByCodePoints(0, MAX_NAME))
    }

    /** Coarse failure-class cause code, mapped from the exception chain's types and messages (fixed set). */
    fun failCause(error: Throwable?): String {
        if (error == null) return "other"
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        val text = chain.joinToString(" ") { it.message ?: "" }.lowercase()
        return when {
            chain.any { it is ProbeStartException } -> "start_failed"
            chain.any { it is SocketTimeoutException } || "timeout" in text || "timed out" in text -> "timeout"
            chain.any { it is ConnectException } || "refused" in text -> "refused"
            "reset" in text -> "reset"
            chain.any { it is SSLException } || "certificate" in text || "tls" in text -> "tls"
            chain.any { it is UnknownHostException } || "unable to resolve" in text -> "dns"
            chain.any { it is EOFException } || "unexpected end" in text || "end of stream" in text -> "no_traffic"
            "socks" in text -> "handshake"
            else -> "other"
        }
    }

    /**
     * Report header value: gzip(JSON) -> base64url-nopad. Drops the tail of
     * [HealthReport.results] 10% at a time until it fits [HEADER_MAX]. Returns
     * null if no non-empty prefix of the results fits.
     */
    fun encode(report: HealthReport): String? {
        var results = report.results
        while (results.isNotEmpty()) {
            val blob = gzip(report.copy(results = results).toJson().toString().toByteArray())
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(blob)
            if (encoded.length <= HEADER_MAX) return encoded
            results = results.take(results.size * 9 / 10)
        }
        return null
    }

    /**
     * The physical network to use: an internet-capable non-VPN network, the
     * preferred one if present, else preferring validated then
     * Wi-Fi > Ethernet > cellular. Returns null when there is none.
     */
    fun pickPhysical(candidates: List<NetCandidate>, preferredId: Long?): NetCandidate? {
        val phys = candidates.filter { it.internet && !it.vpn }
        preferredId?.let { id -> phys.firstOrNull { it.id == id }?.let { return it } }
        return phys.sortedWith(
            compareBy<NetCandidate> { !it.validated }
                .thenBy { when {
                    it.wifi -> 0
                    it.ethernet -> 1
                    it.cellular -> 2
                    else -> 3
                } }
        ).firstOrNull()
    }

    /** Transport label of a network ("wifi"|"cellular"|"ethernet"|"other"|""). */
    fun netType(network: NetCandidate?): String = when {
        network == null -> ""
        network.wifi -> "wifi"
        network.cellular -> "cellular"
        network.ethernet -> "ethernet"
        else -> "other"
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        object : GZIPOutputStream(out) { init { def.setLevel(9) } }.use { it.write(bytes) }
        return out.toByteArray()
    }

    private fun proxyOutbounds(raw: String): List<JSONObject> {
        val root = try { JSONObject(raw) } catch (_: Throwable) { return emptyList() }
        val arr = root.optJSONArray("outbounds") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val ob = arr.optJSONObject(i) ?: continue
            val p = ob.optString("protocol").lowercase()
            if (p.isNotEmpty() && p !in NON_PROXY) out.add(ob)
        }
        return out
    }

    private fun JSONObject.portOf(): Int = when (val p = opt("port")) {
        is Number -> p.toInt()
        is String -> p.trim().toIntOrNull() ?: 0
        else -> 0
    }
}

/**
 * A null array gives an empty list; blank items are skipped.
 */
internal fun JSONArray?.strings(): List<String> {
    val array = this ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf { s -> s.isNotBlank() } }
}
