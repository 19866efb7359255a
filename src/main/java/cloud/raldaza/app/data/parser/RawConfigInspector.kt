/*
 * Turns raw Xray JSON config text into a RawConfigDetails summary, or null when the text is blank
 * or not a JSON object. Each outbound with a proxy protocol becomes a RawProxyNode through
 * toProxyNode, which reads its first server entry and its stream settings. Selector tags from
 * routing balancers choose which of those nodes form the balancer pool, and the first balancer
 * supplies the strategy. DNS server addresses and the routing rule count are gathered alongside.
 */
package cloud.raldaza.app.data.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Inspect a raw Xray JSON config and extract the concrete proxy outbounds
 * (VLESS / VMess / Trojan / Shadowsocks / WireGuard / …) it references.
 *
 * Unlike the URI path, raw configs *are* the Xray format, so we can read the
 * actual per-outbound transport and stream settings instead of guessing from a
 * profile type.
 *
 * Returns `null` when the input is blank or isn't a JSON object.
 */
fun inspectRawConfig(rawConfig: String): RawConfigDetails? {
    if (rawConfig.isBlank()) return null
    // Malformed JSON or a top-level array is caught by runCatching and yields null instead of
    // throwing.
    val root = runCatching { JSONObject(rawConfig) }.getOrNull() ?: return null

    val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
    val proxies = buildList {
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val protocol = ob.optString("protocol").lowercase()
            // The protocol is lowercased before the check, so "Freedom" is excluded too, and
            // outbounds with no protocol are skipped.
            if (protocol !in NON_PROXY_PROTOCOLS && protocol.isNotBlank()) {
                add(toProxyNode(ob))
            }
        }
    }

    val routing = root.optJSONObject("routing")
    val balancers = routing?.optJSONArray("balancers")

    val selectors = buildList {
        if (balancers != null) {
            for (i in 0 until balancers.length()) {
                val bal = balancers.optJSONObject(i) ?: continue
                val sel = bal.optJSONArray("selector") ?: continue
                for (j in 0 until sel.length()) {
                    val tag = sel.optString(j)
                    if (tag.isNotBlank()) add(tag)
                }
            }
        }
    }

    // Example: selectors ["proxy-"] with tags "proxy-a" and "direct-b" keep only proxy-a, while a
    // selector ["x"] that matches nothing keeps every proxy.
    val selected = when {
        // No balancers → no pool.
        balancers == null || balancers.length() == 0 -> emptyList()
        // No selectors → pool is every proxy.
        selectors.isEmpty() -> proxies
        // Selectors match by tag prefix; fall back to every proxy when none match.
        else -> proxies
            .filter { node -> selectors.any { sel -> node.tag.startsWith(sel) } }
            .ifEmpty { proxies }
    }

    val firstBalancer = balancers?.optJSONObject(0)
    // Only the first balancer is read; an object-form strategy's "type" wins over a plain string
    // "strategy".
    val strategy = firstBalancer?.let {
        it.optJSONObject("strategy")?.optString("type")?.takeIf { s -> s.isNotBlank() }
            ?: it.optString("strategy").takeIf { s -> s.isNotBlank() }
    }

    val dnsServers = root.optJSONObject("dns")?.optJSONArray("servers")?.let { arr ->
        buildList {
            for (i in 0 until arr.length()) {
                // Entries may be bare strings or objects with an "address"; other entry types are
                // ignored.
                when (val entry = arr.opt(i)) {
                    is String -> if (entry.isNotBlank()) add(entry)
                    is JSONObject -> entry.optString("address").takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
    } ?: emptyList()

    // Rules are counted, not inspected.
    val ruleCount = routing?.optJSONArray("rules")?.length() ?: 0

    return RawConfigDetails(
        proxyNodes = proxies,
        balancerNodes = selected,
        balancerStrategy = strategy,
        dns = dnsServers,
        ruleCount = ruleCount,
    )
}

private val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

private fun toProxyNode(outbound: JSONObject): RawProxyNode {
    val settings = outbound.optJSONObject("settings")
    // Only the first server entry is read, and "vnext" is tried before "servers".
    val server = settings?.optJSONArray("vnext")?.optJSONObject(0)
        ?: settings?.optJSONArray("servers")?.optJSONObject(0)

    val stream = outbound.optJSONObject("streamSettings")
    // The first settings block present wins (reality, then tls, then xtls), independent of the
    // "security" field.
    val security = stream?.optJSONObject("realitySettings")
        ?: stream?.optJSONObject("tlsSettings")
        ?: stream?.optJSONObject("xtlsSettings")
    val transport = stream?.optJSONObject("wsSettings")
        ?: stream?.optJSONObject("xhttpSettings")
        ?: stream?.optJSONObject("httpupgradeSettings")

    // The flow comes from the first user only, or is empty when absent.
    val flow = server?.optJSONArray("users")?.optJSONObject(0)?.optString("flow").orEmpty()

    return RawProxyNode(
        tag = outbound.optString("tag"),
        protocol = outbound.optString("protocol"),
        address = server?.optString("address").orEmpty(),
        port = server?.optInt("port", 0) ?: 0,
        network = stream?.optString("network").orEmpty().ifBlank { "tcp" },
        security = stream?.optString("security").orEmpty().ifBlank { "none" },
        sni = security?.optString("serverName").orEmpty(),
        fingerprint = security?.optString("fingerprint").orEmpty(),
        path = transport?.optString("path").orEmpty(),
        host = transport?.optString("host").orEmpty(),
        serviceName = stream?.optJSONObject("grpcSettings")?.optString("serviceName").orEmpty(),
        flow = flow,
        finalmask = stream?.optJSONObject("finalmask")?.let(::summarizeFinalmask),
    )
}
