package cloud.raldaza.app.data.xray

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.api.XrayApiClient
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.fallback.api.SocksEndpoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сборка JSON-конфига Xray для сервера из подписки.
 *
 * В конфиге всегда есть SOCKS-вход `socks-in` на 127.0.0.1: через него ходят
 * tun2socks и пробы. Обычный сервер получает исходящие `proxy`, `direct` и
 * `block`; сырой JSON-конфиг сохраняет свои исходящие, маршрутизацию,
 * балансировщики и observatory. Если в конфиге есть балансировщик или
 * observatory, добавляется вход API на порту SOCKS + 1000 для опроса
 * ObservatoryService.
 *
 * @param dnsProvider системные DNS; подмешиваются к DNS подписки для серверов с xDNS.
 */
class XrayConfigGenerator(private val dnsProvider: () -> List<String> = { emptyList() }) {

    /**
     * Конфиг для [server] с SOCKS-входом на [socksPort].
     * [balancerDebug] поднимает уровень лога до info: на нём Xray пишет строки
     * observatory и «taking detour», которые читает BalancerLogParser.
     * Для olcrtc бросает IllegalArgumentException: это не протокол Xray.
     */
    fun generate(
        server: ServerConfig,
        dnsServers: List<String>,
        socksPort: Int,
        balancerDebug: Boolean = false,
    ): String {
        val root = if (server.isRawConfig) rawRoot(server, socksPort) else plainRoot(server, socksPort)
        root.put("log", JSONObject().put("loglevel", if (balancerDebug) "info" else "warning"))
        // Свой dns сырого конфига не трогаем.
        if (!root.has("dns")) dnsObject(server, dnsServers)?.let { root.put("dns", it) }
        if (server.hasBalancer || hasObservatory(root)) addApi(root, socksPort)
        return root.toString()
    }

    /**
     * Конфиг, в котором исходящие прокси ходят к серверу через SOCKS [endpoint]
     * туннеля olcrtc (`sockopt.dialerProxy`). SOCKS-вход — на порту по умолчанию.
     */
    fun generateWithFallback(server: ServerConfig, endpoint: SocksEndpoint): String {
        val root = JSONObject(generate(server, emptyList(), TunnelSpec.DEFAULT_SOCKS_PORT))
        val outbounds = root.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (outbound.optString("protocol") in NON_PROXY_PROTOCOLS || outbound.has("proxySettings")) continue
            val sockopt = outbound.child("streamSettings").child("sockopt")
            // Звено цепочки, уже идущее через другой исходящий, не трогаем.
            if (!sockopt.has("dialerProxy")) sockopt.put("dialerProxy", FALLBACK_TAG)
        }
        val socksServer = JSONObject().put("address", endpoint.host).put("port", endpoint.port)
        outbounds.put(
            JSONObject().put("tag", FALLBACK_TAG).put("protocol", "socks")
                .put("settings", JSONObject().put("servers", JSONArray().put(socksServer)))
        )
        return root.toString()
    }

    /**
     * Переносит в [savedInbound] (на месте) то, чем первый вход импорта [rawImport]
     * направляет трафик клиента: sniffing и прочие поля входа, а у SOCKS-входа —
     * его settings (udp и т. п.). Тег, адрес, порт, протокол и учётка
     * [savedInbound] остаются своими.
     */
    fun preserveClientRoute(rawImport: JSONObject, savedInbound: JSONObject) {
        val source = rawImport.optJSONArray("inbounds")?.optJSONObject(0) ?: return
        for (key in source.keys()) {
            if (key !in INBOUND_OWN_KEYS) savedInbound.put(key, source.get(key))
        }
        val sourceSettings = source.optJSONObject("settings")
        if (source.optString("protocol") != "socks" || sourceSettings == null) return
        val settings = savedInbound.child("settings")
        for (key in sourceSettings.keys()) {
            if (key != "auth" && key != "accounts") settings.put(key, sourceSettings.get(key))
        }
    }

    private fun plainRoot(server: ServerConfig, socksPort: Int): JSONObject {
        val outbounds = JSONArray()
            .put(proxyOutbound(server))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        return JSONObject()
            .put("inbounds", JSONArray().put(socksInbound(socksPort)))
            .put("outbounds", outbounds)
    }

    /**
     * Сырой конфиг: SOCKS-вход профиля заменяется входом приложения, который
     * перенимает его маршрут; остальные входы профиля остаются.
     */
    private fun rawRoot(server: ServerConfig, socksPort: Int): JSONObject {
        val root = JSONObject(server.rawXrayConfig)
        val socks = socksInbound(socksPort)
        preserveClientRoute(root, socks)
        // tun2socks шлёт UDP через UDP ASSOCIATE, без udp он не заработает.
        socks.getJSONObject("settings").put("udp", true)
        val inbounds = JSONArray().put(socks)
        root.optJSONArray("inbounds")?.let { own ->
            for (i in 0 until own.length()) {
                val inbound = own.optJSONObject(i) ?: continue
                if (inbound.optString("protocol") == "socks" || inbound.optString("tag") in APP_INBOUND_TAGS) continue
                inbounds.put(inbound)
            }
        }
        return root.put("inbounds", inbounds)
    }

    private fun socksInbound(port: Int): JSONObject {
        val settings = JSONObject().put("udp", true)
        val credentials = LocalSocks.credentials()
        if (credentials == null) {
            settings.put("auth", "noauth")
        } else {
            val account = JSONObject().put("user", credentials.user).put("pass", credentials.pass)
            settings.put("auth", "password").put("accounts", JSONArray().put(account))
        }
        return JSONObject().put("tag", SOCKS_TAG).put("protocol", "socks")
            .put("listen", LOOPBACK).put("port", port).put("settings", settings)
    }

    private fun proxyOutbound(server: ServerConfig): JSONObject {
        val (protocol, settings) = when (server.protocol) {
            Protocol.VLESS -> "vless" to vnext(
                server,
                JSONObject().put("id", server.uuid).put("encryption", server.encryption.ifBlank { "none" })
                    .putIfNotBlank("flow", server.flow),
            )
            Protocol.VMESS -> "vmess" to vnext(
                server,
                JSONObject().put("id", server.uuid).put("alterId", server.alterId)
                    .put("security", server.encryption.ifBlank { "auto" }),
            )
            Protocol.TROJAN -> "trojan" to servers(server, JSONObject().put("password", server.password))
            Protocol.SHADOWSOCKS -> "shadowsocks" to servers(
                server,
                JSONObject().put("method", server.method).put("password", server.password),
            )
            // Пароль hysteria2 задаётся в транспорте (hysteriaSettings.auth).
            Protocol.HYSTERIA2 -> "hysteria" to JSONObject().put("version", 2)
                .put("address", server.address).put("port", server.port)
            Protocol.OLCRTC -> throw IllegalArgumentException("olcrtc не является протоколом Xray: ${server.name}")
        }
        return JSONObject().put("tag", PROXY_TAG).put("protocol", protocol)
            .put("settings", settings).put("streamSettings", streamSettings(server))
    }

    private fun vnext(server: ServerConfig, user: JSONObject): JSONObject {
        val entry = JSONObject().put("address", server.address).put("port", server.port)
            .put("users", JSONArray().put(user))
        return JSONObject().put("vnext", JSONArray().put(entry))
    }

    private fun servers(server: ServerConfig, entry: JSONObject): JSONObject =
        JSONObject().put("servers", JSONArray().put(entry.put("address", server.address).put("port", server.port)))

    private fun streamSettings(server: ServerConfig): JSONObject {
        val network = server.network.lowercase().ifBlank { "tcp" }
        val stream = JSONObject().put("network", network)
        when (network) {
            "ws" -> stream.put("wsSettings", pathAndHost(server))
            "httpupgrade" -> stream.put("httpupgradeSettings", pathAndHost(server))
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().put("serviceName", server.serviceName)
                    .put("multiMode", server.mode.equals("multi", ignoreCase = true)),
            )
            "xhttp" -> stream.put(
                "xhttpSettings",
                pathAndHost(server).putIfNotBlank("mode", server.mode).apply {
                    if (server.extra.isNotBlank()) put("extra", JSONObject(server.extra))
                },
            )
            "kcp", "mkcp" -> stream.put("kcpSettings", kcpSettings(server))
            "hysteria" -> stream.put("hysteriaSettings", JSONObject().put("version", 2).put("auth", server.password))
        }
        when (server.security.lowercase()) {
            "tls" -> stream.put("security", "tls").put("tlsSettings", tlsSettings(server))
            "reality" -> stream.put("security", "reality").put("realitySettings", realitySettings(server))
            else -> stream.put("security", "none")
        }
        if (server.finalmask.isNotBlank()) stream.put("finalmask", JSONObject(server.finalmask))
        return stream
    }

    private fun pathAndHost(server: ServerConfig): JSONObject =
        JSONObject().putIfNotBlank("path", server.path).putIfNotBlank("host", server.host)

    // Ёмкости каналов -1 — «не задано»; mtu и tti 0 — тоже.
    private fun kcpSettings(server: ServerConfig): JSONObject = JSONObject().apply {
        if (server.kcpMtu > 0) put("mtu", server.kcpMtu)
        if (server.kcpTti > 0) put("tti", server.kcpTti)
        if (server.kcpUplinkCapacity >= 0) put("uplinkCapacity", server.kcpUplinkCapacity)
        if (server.kcpDownlinkCapacity >= 0) put("downlinkCapacity", server.kcpDownlinkCapacity)
        put("congestion", server.kcpCongestion)
        putIfNotBlank("seed", server.kcpSeed)
        if (server.kcpHeaderType.isNotBlank()) put("header", JSONObject().put("type", server.kcpHeaderType))
    }

    private fun tlsSettings(server: ServerConfig): JSONObject {
        val tls = JSONObject()
            .putIfNotBlank("serverName", server.sni)
            .putIfNotBlank("fingerprint", server.fingerprint)
            .putIfNotBlank("verifyPeerCertByName", server.verifyPeerCertByName)
            .putIfNotBlank("pinnedPeerCertSha256", server.pinnedPeerCertSha256)
        val alpn = server.alpn.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (alpn.isNotEmpty()) tls.put("alpn", JSONArray(alpn))
        return tls
    }

    // Без fingerprint REALITY не соединяется, поэтому по умолчанию chrome.
    private fun realitySettings(server: ServerConfig): JSONObject = JSONObject()
        .putIfNotBlank("serverName", server.sni)
        .put("fingerprint", server.fingerprint.ifBlank { "chrome" })
        .put("publicKey", server.publicKey)
        .putIfNotBlank("shortId", server.shortId)

    /**
     * DNS подписки (для xDNS — вместе с системными). Записи могут идти списком
     * через запятую, точку с запятой или пробел. Пустой список — без секции dns.
     */
    private fun dnsObject(server: ServerConfig, dnsServers: List<String>): JSONObject? {
        val all = if (server.usesXdns) dnsServers + dnsProvider() else dnsServers
        val servers = all.asSequence()
            .flatMap { it.split(",", ";", " ").asSequence() }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull(::dnsServer)
            .distinctBy { it.toString() }
            .toList()
        return if (servers.isEmpty()) null else JSONObject().put("servers", JSONArray(servers))
    }

    /**
     * Одна запись DNS в форме Xray: "udp://1.1.1.1" → "1.1.1.1",
     * "tcp://1.1.1.1" → "tcp://1.1.1.1:53", "[2606:4700::1111]:5353" →
     * {"address", "port"}. Без порта берётся 53; пустой хост — null.
     */
    private fun dnsServer(value: String): Any? {
        val tcp = value.startsWith("tcp://")
        val address = value.removePrefix("tcp://").removePrefix("udp://")
        val (host, portText) = when {
            address.startsWith("[") -> address.substringAfter("[").substringBefore("]") to address.substringAfter("]:", "")
            address.count { it == ':' } == 1 -> address.substringBefore(":") to address.substringAfter(":")
            // Имя, IPv4 или IPv6 без скобок и порта.
            else -> address to ""
        }
        if (host.isBlank()) return null
        val port = portText.toIntOrNull() ?: 53
        return when {
            tcp -> "tcp://${if (':' in host) "[$host]" else host}:$port"
            port == 53 -> host
            else -> JSONObject().put("address", host).put("port", port)
        }
    }

    private fun hasObservatory(root: JSONObject): Boolean =
        (root.optJSONObject("routing")?.optJSONArray("balancers")?.length() ?: 0) > 0 ||
            root.has("observatory") || root.has("burstObservatory")

    /** Вход API для XrayApiClient: dokodemo-door на 127.0.0.1:socksPort+1000, его правило — первым. */
    private fun addApi(root: JSONObject, socksPort: Int) {
        root.getJSONArray("inbounds").put(
            JSONObject().put("tag", API_TAG).put("protocol", "dokodemo-door")
                .put("listen", LOOPBACK).put("port", XrayApiClient.apiPortFor(socksPort))
                .put("settings", JSONObject().put("address", LOOPBACK))
        )
        root.put("api", JSONObject().put("tag", API_TAG).put("services", JSONArray().put("ObservatoryService")))
        val routing = root.child("routing")
        val apiRule = JSONObject().put("type", "field")
            .put("inboundTag", JSONArray().put(API_TAG)).put("outboundTag", API_TAG)
        val rules = JSONArray().put(apiRule)
        routing.optJSONArray("rules")?.let { own -> for (i in 0 until own.length()) rules.put(own.get(i)) }
        routing.put("rules", rules)
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String): JSONObject =
        apply { if (value.isNotBlank()) put(key, value) }

    private fun JSONObject.child(key: String): JSONObject =
        optJSONObject(key) ?: JSONObject().also { put(key, it) }

    private companion object {
        const val SOCKS_TAG = "socks-in"
        const val API_TAG = "api"
        const val PROXY_TAG = "proxy"
        const val FALLBACK_TAG = "olcrtc-socks"
        const val LOOPBACK = "127.0.0.1"
        val APP_INBOUND_TAGS = setOf(SOCKS_TAG, API_TAG)
        // Поля входа, которые остаются своими при переносе маршрута из импорта.
        val INBOUND_OWN_KEYS = setOf("tag", "listen", "port", "protocol", "settings")
        val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
    }
}
