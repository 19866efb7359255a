/*
 * Turns a subscription response into a Subscription, or into raw links for callers of links().
 * parse() first decodes the body, which is left as is when it is JSON or plain text and otherwise
 * tried as base64. It reads the title and usage info from HTTP headers, falling back to "#key:"
 * lines in the body. A body of Xray JSON configs is tried first. Otherwise each line goes through
 * parseServer(), which dispatches on the URI scheme to one parser per protocol, and "##name" lines
 * rename the server parsed just before them. A line whose parser throws is dropped, so one bad
 * link never fails the whole subscription.
 */
package cloud.raldaza.app.data.parser

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.model.SubscriptionInfo
import cloud.raldaza.app.vpn.health.HealthCodec
import cloud.raldaza.fallback.parser.OlcrtcUriParser
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Holds no mutable state; every value lives in locals, so one instance can serve any number of
 * calls.
 */
class SubscriptionParser {
    /**
     * Pairs the trimmed source line with the server parsed from it; only links() builds these.
     */
    data class RawLink(val line: String, val server: ServerConfig)

    /**
     * Title and info are computed before the JSON check so that a JSON subscription gets the same
     * header info through copy(). parseJsonSubscription() itself never sets info. An empty body
     * yields a Subscription with no servers rather than an error.
     */
    fun parse(rawBody: String, sourceUrl: String = "", headers: Map<String, String> = emptyMap()): Subscription {
        val body = decodeSubscriptionBody(rawBody)
        val lines = body.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val headerTitle = resolveTitle(headers, lines, sourceUrl)
        val headerInfo = buildSubscriptionInfo(headers, lines)
        val jsonSubscription = parseJsonSubscription(body, sourceUrl, headerTitle)?.copy(info = headerInfo)
        if (jsonSubscription != null) return jsonSubscription
        /**
         * Comes from a "dns" header or a "#dns:" body line; the JSON path ignores it and always
         * uses the default.
         */
        val dns = headerOrBody(headers, lines, "dns").orEmpty()
        val servers = mutableListOf<ServerConfig>()

        /**
         * Single-"#" metadata lines need no filter here, because parseServer() returns null for
         * any line without a known scheme.
         */
        lines.forEach { line ->
            if (line.startsWith("##")) {
                // A "##name" line renames the server parsed just before it
                parseKv(line.removePrefix("##"))?.let { (key, value) ->
                    if (key.equals("name", ignoreCase = true) && servers.isNotEmpty()) {
                        // A "##name" line that comes before any server is ignored, because there
                        // is nothing to rename yet.
                        servers[servers.lastIndex] = servers.last().copy(name = value)
                    }
                }
                return@forEach
            }

            // Parsers throw on bad base64, bad percent escapes, invalid JSON or a failed olcrtc
            // parse; runCatching turns each of these into a skipped line.
            runCatching { parseServer(line) }.getOrNull()?.also { server ->
                servers += server
            }
        }

        /**
         * The same instant is used for both the added and the updated time of a freshly parsed
         * subscription.
         */
        val now = System.currentTimeMillis()
        return Subscription(
            url = sourceUrl,
            title = headerTitle.ifBlank { sourceUrl },
            dns = dns.ifBlank { "8.8.8.8" },
            servers = servers,
            addedAtMillis = now,
            updatedAtMillis = now,
            info = headerInfo
        )
    }

    /**
     * Precedence is the profile-title header (run through decodeHappValue), then the first
     * "#profile-title" or "#name" body line (only URL-decoded), then sourceUrl.
     */
    private fun resolveTitle(headers: Map<String, String>, lines: List<String>, sourceUrl: String): String {
        val headerTitle = headers["profile-title"]?.let(::decodeHappValue).orEmpty()
        if (headerTitle.isNotBlank()) return headerTitle
        val bodyTitle = lines.firstNotNullOfOrNull { line ->
            headerValue(line, "#profile-title") ?: headerValue(line, "#name")
        }.orEmpty()
        return bodyTitle.ifBlank { sourceUrl }
    }

    private fun buildSubscriptionInfo(headers: Map<String, String>, lines: List<String>): SubscriptionInfo {
        // For example, "upload=5; download=7,total=100" gives upload 5, download 7 and total 100,
        // with expire left at 0.
        val userinfo = parseUserinfo(headerOrBody(headers, lines, "subscription-userinfo").orEmpty())
        return SubscriptionInfo(
            announce = decodeHappValue(headerOrBody(headers, lines, "announce").orEmpty()),
            supportUrl = headerOrBody(headers, lines, "support-url").orEmpty(),
            webPageUrl = headerOrBody(headers, lines, "profile-web-page-url").orEmpty(),
            updateIntervalHours = headerOrBody(headers, lines, "profile-update-interval")?.trim()?.toIntOrNull() ?: 0,
            upload = userinfo["upload"] ?: 0L,
            download = userinfo["download"] ?: 0L,
            total = userinfo["total"] ?: 0L,
            expireEpochSec = userinfo["expire"] ?: 0L,
            healthReportSec = HealthCodec.parseEvery(headers["raldaza-health-report"])
        )
    }

    /**
     * Uses an exact-key map lookup; a header that is present but blank still falls through to the
     * body lines.
     */
    private fun headerOrBody(headers: Map<String, String>, lines: List<String>, key: String): String? {
        return headers[key]?.takeIf { it.isNotBlank() } ?: lines.firstNotNullOfOrNull { line ->
            headerValue(line, "#$key")
        }
    }

    /**
     * Both ';' and ',' separate the entries. An entry without '=' or with a non-numeric value is
     * dropped, and for a repeated key toMap() keeps the last one.
     */
    private fun parseUserinfo(raw: String): Map<String, Long> {
        return raw.takeIf { it.isNotBlank() }
            ?.split(";", ",")
            ?.mapNotNull { part ->
                val (key, value) = part.splitOnce("=")
                val name = key.trim().lowercase()
                val number = value.trim().toLongOrNull()
                if (name.isBlank() || number == null) null else name to number
            }
            ?.toMap()
            .orEmpty()
    }

    /**
     * Only a "base64:" prefix, matched in any case, triggers decoding; other values are returned
     * trimmed. Spaces are put back as '+' so that a value whose plus signs became spaces still
     * decodes. If decoding fails, the trimmed input is returned with its prefix.
     */
    private fun decodeHappValue(value: String): String {
        val trimmed = value.trim()
        if (!trimmed.startsWith("base64:", ignoreCase = true)) return trimmed
        val encoded = trimmed.substringAfter(":").trim().replace(' ', '+')
        return runCatching {
            String(java.util.Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8)
        }.getOrDefault(trimmed)
    }

    /**
     * Unlike parse(), this skips every "#" line, applies no "##name" renames and has no JSON path.
     * A JSON body therefore yields no links.
     */
    fun links(rawBody: String): List<RawLink> {
        return decodeSubscriptionBody(rawBody)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line -> runCatching { parseServer(line) }.getOrNull()?.let { RawLink(line, it) } }
            .toList()
    }

    /**
     * Schemes match in any case, and an unknown scheme gives null. The protocol parsers throw
     * rather than return null on bad input, so callers must wrap this call in runCatching.
     */
    fun parseServer(line: String): ServerConfig? {
        val trimmed = line.trim()
        return when {
            trimmed.startsWith("vless://", ignoreCase = true) -> parseVless(trimmed)
            trimmed.startsWith("ss://", ignoreCase = true) -> parseShadowsocks(trimmed)
            trimmed.startsWith("vmess://", ignoreCase = true) -> parseVmess(trimmed)
            trimmed.startsWith("trojan://", ignoreCase = true) -> parseTrojan(trimmed)
            trimmed.startsWith("hysteria2://", ignoreCase = true) || trimmed.startsWith("hy2://", ignoreCase = true) -> parseHysteria2(trimmed)
            trimmed.startsWith("olcrtc://", ignoreCase = true) -> parseOlcrtc(trimmed)
            else -> null
        }
    }

    /**
     * Accepts either an array of config objects or a single object. Returning null sends parse()
     * back to line-by-line parsing: that happens when the body is not JSON, does not parse, or has
     * no config with an "outbounds" array.
     */
    private fun parseJsonSubscription(content: String, sourceUrl: String, headerTitle: String): Subscription? {
        val trimmed = content.trim()
        val configs = when {
            trimmed.startsWith("[") -> runCatching {
                val array = JSONArray(trimmed)
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            }.getOrNull() ?: return null
            trimmed.startsWith("{") -> runCatching {
                listOf(JSONObject(trimmed))
            }.getOrNull() ?: return null
            else -> return null
        }.filter { it.optJSONArray("outbounds") != null }
        if (configs.isEmpty()) return null

        // The index counts positions in the filtered list, so default names number the kept
        // configs from 1.
        val servers = configs.mapIndexedNotNull { index, config ->
            runCatching { config.toServerConfig(index) }.getOrNull()
        }
        if (servers.isEmpty()) return null
        val now = System.currentTimeMillis()
        return Subscription(
            url = sourceUrl,
            title = headerTitle.ifBlank { sourceUrl },
            dns = "8.8.8.8",
            servers = servers,
            addedAtMillis = now,
            updatedAtMillis = now
        )
    }

    /**
     * The summary fields come from the first proxy outbound, and the whole config is kept verbatim
     * in rawXrayConfig. With no proxy outbound, protocol falls back to VLESS, address to "", port
     * to 0, network to "tcp" and security to "none". Name prefers "remarks", then "name", then a
     * default numbered as index + 1, so index 0 gives 1.
     */
    private fun JSONObject.toServerConfig(index: Int): ServerConfig {
        val proxy = firstProxyOutbound()
        val protocol = proxy?.optString("protocol").orEmpty().toProtocol()
        val streamSettings = proxy?.optJSONObject("streamSettings")
        val server = proxy?.firstServerEntry()
        val name = optString("remarks").ifBlank {
            optString("name").ifBlank { "Сервер ${index + 1}" }
        }
        return ServerConfig(
            protocol = protocol,
            name = name,
            address = server?.optString("address").orEmpty(),
            port = server?.optInt("port", 0) ?: 0,
            network = streamSettings?.optString("network")?.ifBlank { "tcp" } ?: "tcp",
            security = streamSettings?.optString("security")?.ifBlank { "none" } ?: "none",
            sni = streamSettings?.optJSONObject("tlsSettings")?.optString("serverName").orEmpty()
                .ifBlank { streamSettings?.optJSONObject("realitySettings")?.optString("serverName").orEmpty() },
            rawXrayConfig = toString(),
            hasBalancer = optJSONObject("routing")?.optJSONArray("balancers")?.length() ?: 0 > 0,
            rawHasFinalmask = anyOutboundHasFinalmask(),
            rawUsesXdns = anyOutboundUsesXdns()
        )
    }

    /**
     * Looks at every outbound, not only the proxy one used for the summary.
     */
    private fun JSONObject.anyOutboundHasFinalmask(): Boolean {
        val outbounds = optJSONArray("outbounds") ?: return false
        for (i in 0 until outbounds.length()) {
            val stream = outbounds.optJSONObject(i)?.optJSONObject("streamSettings") ?: continue
            if (stream.optJSONObject("finalmask") != null) return true
        }
        return false
    }

    /**
     * True when any outbound's finalmask.udp array has an entry whose type is "xdns", in any case.
     */
    private fun JSONObject.anyOutboundUsesXdns(): Boolean {
        val outbounds = optJSONArray("outbounds") ?: return false
        for (i in 0 until outbounds.length()) {
            val finalmask = outbounds.optJSONObject(i)?.optJSONObject("streamSettings")
                ?.optJSONObject("finalmask") ?: continue
            val udp = finalmask.optJSONArray("udp") ?: continue
            for (j in 0 until udp.length()) {
                if (udp.optJSONObject(j)?.optString("type").equals("xdns", ignoreCase = true)) return true
            }
        }
        return false
    }

    /**
     * The protocol is lowercased before the set check, and array entries that are not objects are
     * skipped.
     */
    private fun JSONObject.firstProxyOutbound(): JSONObject? {
        val outbounds = optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val protocol = outbound.optString("protocol").lowercase()
            if (protocol !in NON_PROXY_PROTOCOLS) return outbound
        }
        return null
    }

    /**
     * Checks vnext before servers, and reads only the first entry of whichever array is found.
     */
    private fun JSONObject.firstServerEntry(): JSONObject? {
        val settings = optJSONObject("settings") ?: return null
        return settings.optJSONArray("vnext")?.optJSONObject(0)
            ?: settings.optJSONArray("servers")?.optJSONObject(0)
    }

    /**
     * "hysteria" and "hysteria2" both map to HYSTERIA2, and any unknown or empty name falls back
     * to VLESS.
     */
    private fun String.toProtocol(): Protocol = when (lowercase()) {
        "vless" -> Protocol.VLESS
        "vmess" -> Protocol.VMESS
        "trojan" -> Protocol.TROJAN
        "shadowsocks" -> Protocol.SHADOWSOCKS
        "hysteria", "hysteria2" -> Protocol.HYSTERIA2
        else -> Protocol.VLESS
    }

    /**
     * Defaults are port 443, encryption "none", type "tcp" and security "none". The user info
     * becomes the uuid without URL-decoding. Short query keys map as fp→fingerprint,
     * pbk→publicKey, sid→shortId and fm→finalmask.
     */
    private fun parseVless(line: String): ServerConfig {
        val uri = ParsedShareUrl.parse(line)
        val q = uri.queryParams()
        return ServerConfig(
            protocol = Protocol.VLESS,
            name = uri.fragment.decodedOrDefault(uri.host),
            address = uri.host,
            port = uri.port ?: 443,
            uuid = uri.userInfo,
            encryption = q["encryption"] ?: "none",
            flow = q["flow"].orEmpty(),
            network = q["type"] ?: "tcp",
            security = q["security"] ?: "none",
            sni = q["sni"].orEmpty(),
            fingerprint = q["fp"].orEmpty(),
            publicKey = q["pbk"].orEmpty(),
            shortId = q["sid"].orEmpty(),
            path = q["path"].orEmpty(),
            host = q["host"].orEmpty(),
            serviceName = q["serviceName"].orEmpty(),
            mode = q["mode"].orEmpty(),
            alpn = q["alpn"].orEmpty(),
            verifyPeerCertByName = q["vcn"].orEmpty().trim(),
            pinnedPeerCertSha256 = q["pcs"].orEmpty().trim(),
            extra = q["extra"].orEmpty(),
            finalmask = q["fm"].orEmpty()
        ).withKcpParams(q)
    }

    /**
     * Any network other than kcp or mkcp (in any case) comes back unchanged. A missing or
     * non-numeric mtu or tti becomes 0, a capacity becomes -1, and congestion is true only for "1"
     * or "true".
     */
    private fun ServerConfig.withKcpParams(q: Map<String, String>): ServerConfig {
        if (!network.equals("kcp", true) && !network.equals("mkcp", true)) return this
        return copy(
            kcpMtu = q["mtu"]?.trim()?.toIntOrNull() ?: 0,
            kcpTti = q["tti"]?.trim()?.toIntOrNull() ?: 0,
            kcpUplinkCapacity = q["uplinkCapacity"]?.trim()?.toIntOrNull() ?: -1,
            kcpDownlinkCapacity = q["downlinkCapacity"]?.trim()?.toIntOrNull() ?: -1,
            kcpCongestion = q["congestion"]?.trim()?.lowercase()?.let { it == "1" || it == "true" } ?: false,
            kcpSeed = q["seed"].orEmpty(),
            kcpHeaderType = q["headerType"].orEmpty()
        )
    }

    private fun parseShadowsocks(line: String): ServerConfig {
        val withoutScheme = line.removePrefixIgnoreCase("ss://")
        val (beforeFragment, fragment) = withoutScheme.splitOnce("#")
        val name = fragment.decoded().ifBlank { "Shadowsocks" }
        // The query and a trailing slash are cut before the '@' check, so "...@h:8388/?plugin=x"
        // becomes "...@h:8388".
        val withoutQuery = beforeFragment.substringBefore("?").removeSuffix("/")
        // With no '@', the whole part is treated as base64 of "method:password@host:port".
        // Otherwise the user info is plain "method:password", or base64 of it (SIP002).
        val decodedUserInfo = if (!withoutQuery.contains("@")) decodeBase64Lenient(withoutQuery) else withoutQuery
        val (rawUserInfo, hostPort) = decodedUserInfo.splitOnce("@")
        // User info without ':' is URL-decoded first, since a base64 value's '=' padding may
        // arrive percent-encoded.
        val userInfo = if (rawUserInfo.contains(":")) rawUserInfo else decodeBase64Lenient(rawUserInfo.decoded())
        // Only the first ':' splits, so a password may itself contain colons.
        val (method, password) = userInfo.splitOnce(":")
        val (host, port) = hostPort.splitHostPort()
        return ServerConfig(
            protocol = Protocol.SHADOWSOCKS,
            name = name,
            address = host,
            port = port,
            method = method.decoded(),
            password = password.decoded(),
            network = "tcp",
            security = "none"
        )
    }

    /**
     * The whole payload after the scheme is base64 of a JSON object. optString's fallback applies
     * only to absent keys, so an empty "ps" gives an empty name. Numeric JSON fields are read as
     * strings and then parsed, and a non-numeric port falls back to 443.
     */
    private fun parseVmess(line: String): ServerConfig {
        val payload = line.removePrefixIgnoreCase("vmess://")
        val json = JSONObject(decodeBase64Lenient(payload))
        return ServerConfig(
            protocol = Protocol.VMESS,
            name = json.optString("ps", json.optString("add", "VMess")),
            address = json.optString("add"),
            port = json.optString("port", "443").toIntOrNull() ?: 443,
            uuid = json.optString("id"),
            encryption = json.optString("scy", "auto"),
            alterId = json.optString("aid", "0").toIntOrNull() ?: 0,
            network = json.optString("net", "tcp"),
            security = json.optString("tls", "none").ifBlank { "none" },
            sni = json.optString("sni"),
            path = json.optString("path"),
            host = json.optString("host")
        )
    }

    /**
     * Differs from VLESS in taking a URL-decoded password from the user info and in defaulting
     * security to "tls".
     */
    private fun parseTrojan(line: String): ServerConfig {
        val uri = ParsedShareUrl.parse(line)
        val q = uri.queryParams()
        return ServerConfig(
            protocol = Protocol.TROJAN,
            name = uri.fragment.decodedOrDefault(uri.host),
            address = uri.host,
            port = uri.port ?: 443,
            password = uri.userInfo.decoded(),
            network = q["type"] ?: "tcp",
            security = q["security"] ?: "tls",
            sni = q["sni"].orEmpty(),
            fingerprint = q["fp"].orEmpty(),
            path = q["path"].orEmpty(),
            host = q["host"].orEmpty(),
            serviceName = q["serviceName"].orEmpty(),
            mode = q["mode"].orEmpty(),
            alpn = q["alpn"].orEmpty(),
            verifyPeerCertByName = q["vcn"].orEmpty().trim(),
            pinnedPeerCertSha256 = q["pcs"].orEmpty().trim(),
            extra = q["extra"].orEmpty(),
            finalmask = q["fm"].orEmpty()
        ).withKcpParams(q)
    }

    private fun parseHysteria2(line: String): ServerConfig {
        val uri = ParsedShareUrl.parse(line)
        val q = uri.queryParams()
        return ServerConfig(
            protocol = Protocol.HYSTERIA2,
            name = uri.fragment.decodedOrDefault(uri.host),
            address = uri.host,
            port = uri.port ?: 443,
            password = uri.userInfo.decoded(),
            network = "hysteria",
            security = "tls",
            sni = q["sni"].orEmpty(),
            alpn = q["alpn"].orEmpty(),
            verifyPeerCertByName = q["vcn"].orEmpty().trim(),
            pinnedPeerCertSha256 = q["pcs"].orEmpty().trim(),
            finalmask = hysteria2Finalmask(q)
        )
    }

    /**
     * An explicit "fm" value starting with "{" wins as is; any other explicit value is ignored.
     * Otherwise, "?obfs=salamander&obfs-password=p&up=50" gives udp [{type salamander, password
     * p}] and quicParams {brutalUp "50 mbps", congestion "brutal"}. With nothing to add, the
     * result is "".
     */
    private fun hysteria2Finalmask(q: Map<String, String>): String {
        val explicit = q["fm"].orEmpty().trim()
        if (explicit.startsWith("{")) return explicit
        val udp = JSONArray()
        // The hyphenated key takes precedence over the camel-case one, both here and for
        // hop-interval, up and down.
        val obfsPassword = q["obfs-password"] ?: q["obfsPassword"].orEmpty()
        if (q["obfs"].orEmpty().equals("salamander", ignoreCase = true) && obfsPassword.isNotBlank()) {
            udp.put(JSONObject().put("type", "salamander").put("settings", JSONObject().put("password", obfsPassword)))
        }
        val quicParams = JSONObject()
        q["mport"].orEmpty().trim().takeIf { it.isNotBlank() }?.let { ports ->
            val hop = JSONObject().put("ports", ports)
            (q["hop-interval"] ?: q["hopInterval"].orEmpty()).takeIf { it.isNotBlank() }?.let { hop.put("interval", it) }
            quicParams.put("udpHop", hop)
        }
        val up = bandwidth(q["up"] ?: q["upmbps"].orEmpty())
        val down = bandwidth(q["down"] ?: q["downmbps"].orEmpty())
        if (up != null) quicParams.put("brutalUp", up)
        if (down != null) quicParams.put("brutalDown", down)
        // An explicit congestion value wins. Otherwise "brutal" is used when either bandwidth is
        // set, and nothing is added when neither is.
        val congestion = (q["congestion"].orEmpty().ifBlank { if (up == null && down == null) "" else "brutal" })
        if (congestion.isNotBlank()) quicParams.put("congestion", congestion)
        return JSONObject().apply {
            if (udp.length() > 0) put("udp", udp)
            if (quicParams.length() > 0) put("quicParams", quicParams)
        }.takeIf { it.length() > 0 }?.toString().orEmpty()
    }

    /**
     * "100" gives "100 mbps", and "0" or a negative number gives null. Non-numeric text passes
     * through as is only if it contains a digit, so "100 mbps" is kept and "fast" is dropped.
     */
    private fun bandwidth(value: String): String? {
        val cleaned = value.trim()
        if (cleaned.isBlank()) return null
        cleaned.toLongOrNull()?.let { return if (it > 0) "$it mbps" else null }
        return cleaned.takeIf { it.any(Char::isDigit) }
    }

    private fun parseOlcrtc(line: String): ServerConfig {
        // getOrThrow turns a parse failure into an exception, which callers of parseServer()
        // catch.
        val parsed = OlcrtcUriParser.parse(line).getOrThrow()
        return ServerConfig.fromOlcrtcUri(line, parsed)
    }

    private data class ParsedShareUrl(
        val userInfo: String,
        val host: String,
        val port: Int?,
        val query: String?,
        val fragment: String?
    ) {
        companion object {
            fun parse(line: String): ParsedShareUrl {
                val withoutScheme = line.substringAfter("://")
                val (withoutFragment, fragment) = withoutScheme.splitOnce("#")
                val (main, query) = withoutFragment.splitOnce("?")
                val authority = main.substringBefore("/")
                val (userInfo, hostPort) = authority.splitOnce("@")
                val (host, port) = hostPort.splitHostPortLenient()
                return ParsedShareUrl(
                    userInfo = userInfo,
                    host = host,
                    port = port,
                    query = query.takeIf { it.isNotBlank() },
                    fragment = fragment.takeIf { it.isNotBlank() }
                )
            }

            /**
             * A bracketed IPv6 host loses its brackets, so "[::1]:443" gives "::1" and 443.
             * Otherwise the split is at the last ':'. A missing or non-numeric port gives null,
             * and callers then use 443.
             */
            private fun String.splitHostPortLenient(): Pair<String, Int?> {
                return if (startsWith("[")) {
                    val host = substringAfter("[").substringBefore("]")
                    val port = substringAfter("]:", "").toIntOrNull()
                    host to port
                } else {
                    val host = substringBeforeLast(":")
                    val port = substringAfterLast(":", "").toIntOrNull()
                    host to port
                }
            }

            /**
             * This copies the outer splitOnce because the companion has no outer instance, so it
             * cannot call the outer class's member extensions.
             */
            private fun String.splitOnce(delimiter: String): Pair<String, String> {
                val index = indexOf(delimiter)
                return if (index < 0) this to "" else substring(0, index) to substring(index + delimiter.length)
            }
        }
    }

    /**
     * Keys and values are URL-decoded, so '+' becomes a space. A pair without '=' maps to "", a
     * repeated key keeps its last value, and a bad escape throws.
     */
    private fun ParsedShareUrl.queryParams(): Map<String, String> {
        if (query == null) return emptyMap()
        return query.split("&")
            .filter { it.isNotBlank() }
            .associate { pair ->
                val (key, value) = pair.splitOnce("=")
                key.decoded() to value.decoded()
            }
    }

    // JSON and plain-text bodies are kept; anything else is tried as base64
    private fun decodeSubscriptionBody(rawBody: String): String {
        val trimmed = rawBody.trim()
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) return trimmed
        if (trimmed.contains("://")) return trimmed
        // Any comment-style line marks the body as plain text. A body that is not valid base64 is
        // also returned unchanged.
        if (trimmed.lines().any { it.trim().startsWith("#") }) return trimmed
        return runCatching { decodeBase64Lenient(trimmed) }.getOrDefault(trimmed)
    }

    private fun headerValue(line: String, header: String): String? {
        // When nothing follows a ':', the text after '=' is used instead, so "#name=Home" gives
        // "Home".
        if (!line.startsWith(header, ignoreCase = true)) return null
        // "#profile-title: My VPN" gives "My VPN". The header match is a case-insensitive prefix
        // check, and the value is URL-decoded; a value that does not decode skips the line.
        return runCatching { line.substringAfter(":", "").ifBlank { line.substringAfter("=", "") }.trim().decoded() }.getOrNull()
    }

    /**
     * "name: Home" and "name=Home" both give ("name", "Home"). ':' is tried first, and '=' only
     * when the part after ':' is blank. A blank key or a failed decode gives null.
     */
    private fun parseKv(input: String): Pair<String, String>? {
        val (key, value) = input.splitOnce(":").let { if (it.second.isBlank()) input.splitOnce("=") else it }
        val trimmedKey = key.trim()
        if (trimmedKey.isBlank()) return null
        return runCatching { trimmedKey to value.trim().decoded() }.getOrNull()
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed '%' escape. Parsers let that
     * throw reach the runCatching in parse() or links(), so the line is dropped; header and "##"
     * lines catch it themselves.
     */
    private fun String.decoded(): String = URLDecoder.decode(this, StandardCharsets.UTF_8.name())
    /**
     * The fallback is used when the fragment is null, blank, or blank after decoding.
     */
    private fun String?.decodedOrDefault(fallback: String): String = this?.decoded().orEmpty().ifBlank { fallback }

    /**
     * The split is at the first occurrence; without the delimiter, the result is the whole string
     * paired with "".
     */
    private fun String.splitOnce(delimiter: String): Pair<String, String> {
        val index = indexOf(delimiter)
        return if (index < 0) this to "" else substring(0, index) to substring(index + delimiter.length)
    }

    /**
     * Needed because parseServer() matches schemes in any case, while removePrefix is
     * case-sensitive.
     */
    private fun String.removePrefixIgnoreCase(prefix: String): String {
        return if (startsWith(prefix, ignoreCase = true)) substring(prefix.length) else this
    }

    private fun String.splitHostPort(): Pair<String, Int> {
        val decoded = decoded()
        return decoded.substringBeforeLast(":") to (decoded.substringAfterLast(":", "443").toIntOrNull() ?: 443)
    }

    /**
     * Line breaks are removed and padding is added up to a multiple of four, so length 10 gets two
     * '=' and length 12 gets none. A '-' or '_' selects the URL-safe alphabet, and invalid input
     * throws.
     */
    private fun decodeBase64Lenient(value: String): String {
        var normalized = value.trim().replace("\n", "").replace("\r", "")
        val missingPadding = (4 - normalized.length % 4) % 4
        normalized += "=".repeat(missingPadding)
        val decoder = if (normalized.contains("-") || normalized.contains("_")) {
            java.util.Base64.getUrlDecoder()
        } else {
            java.util.Base64.getDecoder()
        }
        return String(decoder.decode(normalized), StandardCharsets.UTF_8)
    }

    companion object {
        /**
         * Entries are lowercase because firstProxyOutbound() lowercases the protocol before
         * checking it.
         */
        private val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
    }
}
