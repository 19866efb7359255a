/*
 * Feeds ServerConfig values to XrayConfigGenerator and checks the resulting Xray JSON by dotted
 * paths. gen builds a generator whose constructor lambda supplies the system DNS list, asks for a
 * config with SOCKS port 20000 and parses the text back. at walks the tree, and expect asserts
 * each path, naming it in the failure message. The tests cover per-protocol outbounds, transports,
 * a raw imported config with a balancer, DNS assembly for xdns, chaining through a local SOCKS
 * endpoint and repair of a saved inbound.
 */
package cloud.raldaza.app.data.xray

import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.fallback.api.SocksEndpoint
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class XrayConfigGeneratorTest {

    /**
     * dns is the user's DNS list and system is what the generator is told the device's DNS servers
     * are; 20000 is the SOCKS inbound port the tests then expect.
     */
    private fun gen(server: ServerConfig, dns: List<String> = emptyList(), debug: Boolean = false, system: List<String> = emptyList()) =
        JSONObject(XrayConfigGenerator { system }.generate(server, dns, 20000, debug))

    /** Значение по пути вида "outbounds.0.settings.vnext.0.port". */
    private fun Any.at(path: String): Any = path.split(".").fold(this) { node, key ->
        if (node is JSONArray) node.get(key.toInt()) else (node as JSONObject).get(key)
    }

    private fun JSONObject.expect(vararg checks: Pair<String, Any>) = checks.forEach { (path, value) -> assertEquals(path, value, at(path)) }

    /**
     * Outbound 0 is the proxy itself; in generated configs freedom and blackhole follow at indices
     * 1 and 2.
     */
    private val out = "outbounds.0"
    private val stream = "outbounds.0.streamSettings"

    @Test
    fun vlessRealityXhttpWithPlainSocksInbound() {
        val cfg = gen(ServerConfig(Protocol.VLESS, "v", "v.example", 443, uuid = "id-1", flow = "xtls-rprx-vision",
            network = "xhttp", security = "reality", sni = "r.example", publicKey = "pbk", shortId = "ab",
            path = "/x", mode = "packet-up", extra = """{"xPaddingBytes":"100-1000"}"""))

        // The reality fingerprint falls back to chrome when none is given, VLESS encryption is
        // none, and the extra string is parsed into a JSON object rather than kept as text.
        cfg.expect("$out.protocol" to "vless", "$out.tag" to "proxy", "$out.settings.vnext.0.address" to "v.example",
            "$out.settings.vnext.0.users.0.id" to "id-1", "$out.settings.vnext.0.users.0.encryption" to "none",
            "$out.settings.vnext.0.users.0.flow" to "xtls-rprx-vision",
            "$stream.network" to "xhttp", "$stream.xhttpSettings.path" to "/x", "$stream.xhttpSettings.mode" to "packet-up",
            "$stream.xhttpSettings.extra.xPaddingBytes" to "100-1000", "$stream.security" to "reality",
            "$stream.realitySettings.serverName" to "r.example", "$stream.realitySettings.publicKey" to "pbk",
            "$stream.realitySettings.shortId" to "ab", "$stream.realitySettings.fingerprint" to "chrome",
            "inbounds.0.tag" to "socks-in", "inbounds.0.protocol" to "socks", "inbounds.0.listen" to "127.0.0.1",
            "inbounds.0.port" to 20000, "inbounds.0.settings.udp" to true, "inbounds.0.settings.auth" to "noauth",
            "outbounds.1.protocol" to "freedom", "outbounds.2.protocol" to "blackhole", "log.loglevel" to "warning")
        // Without debug there is only the SOCKS inbound and neither an api nor a dns section.
        assertEquals(1, cfg.getJSONArray("inbounds").length())
        assertFalse(cfg.has("api") || cfg.has("dns"))
    }

    @Test
    fun vmessWsTls() {
        // The alpn string "h2, http/1.1" is split on commas and trimmed, so index 1 is exactly
        // http/1.1; VMess gets alterId 0.
        gen(ServerConfig(Protocol.VMESS, "m", "m.example", 8443, uuid = "id-2", encryption = "auto", network = "ws",
            security = "tls", sni = "s.example", path = "/ws", host = "h.example", alpn = "h2, http/1.1",
            verifyPeerCertByName = "c.example", pinnedPeerCertSha256 = "deadbeef")).expect(
            "$out.settings.vnext.0.users.0.id" to "id-2", "$out.settings.vnext.0.users.0.alterId" to 0,
            "$out.settings.vnext.0.users.0.security" to "auto", "$stream.wsSettings.path" to "/ws",
            "$stream.wsSettings.host" to "h.example", "$stream.tlsSettings.serverName" to "s.example",
            "$stream.tlsSettings.alpn.1" to "http/1.1", "$stream.tlsSettings.verifyPeerCertByName" to "c.example",
            "$stream.tlsSettings.pinnedPeerCertSha256" to "deadbeef")
    }

    @Test
    fun trojanGrpcMultiMode() {
        // gRPC mode "multi" becomes the boolean multiMode.
        gen(ServerConfig(Protocol.TROJAN, "t", "t.example", 443, password = "pw", network = "grpc", security = "tls",
            serviceName = "svc", mode = "multi")).expect("$out.settings.servers.0.password" to "pw",
            "$stream.grpcSettings.serviceName" to "svc", "$stream.grpcSettings.multiMode" to true)
    }

    @Test
    fun shadowsocksIgnoresSystemDnsWithoutXdns() {
        // System DNS servers are supplied but must not appear: without an xdns finalmask no dns
        // section is written.
        val cfg = gen(ServerConfig(Protocol.SHADOWSOCKS, "s", "s.example", 8388, method = "aes-256-gcm", password = "pw"),
            system = listOf("10.0.0.1"))
        cfg.expect("$out.protocol" to "shadowsocks", "$out.settings.servers.0.method" to "aes-256-gcm",
            "$out.settings.servers.0.password" to "pw", "$out.settings.servers.0.port" to 8388, "$stream.security" to "none")
        assertFalse(cfg.has("dns"))
    }

    @Test
    fun hysteria2WithFinalmask() {
        // HYSTERIA2 maps to the hysteria protocol with version 2 in both the outbound settings and
        // hysteriaSettings, the password becomes auth, and finalmask is parsed into JSON.
        gen(ServerConfig(Protocol.HYSTERIA2, "h", "h.example", 4443, password = "hpw", network = "hysteria", security = "tls",
            finalmask = """{"udp":[{"type":"salamander","settings":{"password":"ob"}}]}""")).expect(
            "$out.protocol" to "hysteria", "$out.settings.version" to 2, "$out.settings.address" to "h.example",
            "$out.settings.port" to 4443, "$stream.network" to "hysteria", "$stream.hysteriaSettings.version" to 2,
            "$stream.hysteriaSettings.auth" to "hpw", "$stream.security" to "tls", "$stream.finalmask.udp.0.type" to "salamander")
    }

    @Test
    fun kcpKeepsOnlySetParams() {
        // Unset KCP fields are left out, but a field set to 0 is kept: uplinkCapacity 0 appears
        // while downlinkCapacity, never given, is absent.
        val cfg = gen(ServerConfig(Protocol.VLESS, "k", "k.example", 443, uuid = "id", network = "kcp", kcpMtu = 1350,
            kcpTti = 20, kcpUplinkCapacity = 0, kcpCongestion = true, kcpSeed = "seed", kcpHeaderType = "wechat-video"))
        cfg.expect("$stream.kcpSettings.mtu" to 1350, "$stream.kcpSettings.tti" to 20, "$stream.kcpSettings.uplinkCapacity" to 0,
            "$stream.kcpSettings.congestion" to true, "$stream.kcpSettings.seed" to "seed",
            "$stream.kcpSettings.header.type" to "wechat-video")
        assertFalse(cfg.at("$stream.kcpSettings").let { it as JSONObject }.has("downlinkCapacity"))
    }

    @Test
    fun rawBalancerConfigKeepsItsRoutingAndGetsApiAndDebugLog() {
        val raw = """{"inbounds":[{"tag":"socks","protocol":"socks","port":10808,"sniffing":{"enabled":true},
            "settings":{"udp":false}},{"tag":"http","protocol":"http","port":10809}],
            "outbounds":[{"tag":"a","protocol":"vless"},{"tag":"b","protocol":"vless"}],
            "routing":{"rules":[{"type":"field","network":"tcp,udp","balancerTag":"bal"}],
            "balancers":[{"tag":"bal","selector":["a","b"]}]},"observatory":{"subjectSelector":["a","b"]}}"""
        val cfg = gen(ServerConfig(Protocol.VLESS, "r", "", 0, rawXrayConfig = raw, hasBalancer = true), debug = true)

        // The first raw inbound becomes socks-in on port 20000 with udp forced on, but its
        // sniffing is kept. The http inbound stays second. An api inbound on 21000 and an api
        // section with ObservatoryService are appended, and the api routing rule is put ahead of
        // the balancer rule. debug raises the log level to info.
        cfg.expect("log.loglevel" to "info", "outbounds.1.tag" to "b", "routing.balancers.0.tag" to "bal",
            "observatory.subjectSelector.0" to "a", "inbounds.0.tag" to "socks-in", "inbounds.0.port" to 20000,
            "inbounds.0.sniffing.enabled" to true, "inbounds.0.settings.udp" to true, "inbounds.1.tag" to "http",
            "inbounds.2.tag" to "api", "inbounds.2.port" to 21000, "api.tag" to "api", "api.services.0" to "ObservatoryService",
            "routing.rules.0.inboundTag.0" to "api", "routing.rules.0.outboundTag" to "api", "routing.rules.1.balancerTag" to "bal")
        // The raw outbounds are not joined by freedom or blackhole, so there are 2 outbounds, and
        // 3 inbounds once the api one is added.
        assertEquals(listOf(2, 3), listOf(cfg.getJSONArray("outbounds").length(), cfg.getJSONArray("inbounds").length()))
    }

    @Test
    fun xdnsMixesSystemDnsAndNormalisesEntries() {
        // One DNS entry packs three servers with comma and semicolon separators; the system server
        // is IPv6 with a bracketed port.
        val cfg = gen(ServerConfig(Protocol.VLESS, "x", "x.example", 443, uuid = "id", finalmask = """{"udp":[{"type":"xdns"}]}"""),
            dns = listOf("udp://8.8.8.8, tcp://1.1.1.1;8.8.8.8"), system = listOf("[2001:db8::1]:5353"))
        cfg.expect("dns.servers.0" to "8.8.8.8", "dns.servers.1" to "tcp://1.1.1.1:53",
            "dns.servers.2.address" to "2001:db8::1", "dns.servers.2.port" to 5353)
        assertEquals(3, cfg.getJSONObject("dns").getJSONArray("servers").length())
    }

    @Test
    fun fallbackChainsProxyThroughOlcrtcSocks() {
        val server = ServerConfig(Protocol.TROJAN, "t", "t.example", 443, password = "pw", security = "tls")
        val cfg = JSONObject(XrayConfigGenerator().generateWithFallback(server, SocksEndpoint(port = 1080)))

        cfg.expect("$stream.sockopt.dialerProxy" to cfg.at("outbounds.3.tag"), "outbounds.3.protocol" to "socks",
            "outbounds.3.settings.servers.0.address" to "127.0.0.1", "outbounds.3.settings.servers.0.port" to 1080,
            "inbounds.0.port" to 10808)
    }

    @Test
    fun preserveClientRouteMutatesSavedInboundInPlace() {
        val config = JSONObject("""{"inbounds":[{"tag":"socks-in","protocol":"socks","listen":"127.0.0.1","port":20000,
            "settings":{"auth":"password","accounts":[{"user":"u","pass":"p"}]}}]}""")
        val rawImport = JSONObject("""{"inbounds":[{"tag":"in","protocol":"socks","port":10808,
            "sniffing":{"enabled":true,"destOverride":["tls"]},"settings":{"auth":"noauth","udp":true}}]}""")

        // preserveClientRoute edits the inbound object passed in, so the result is read back
        // through config, not from a return value.
        XrayConfigGenerator().preserveClientRoute(rawImport, config.getJSONArray("inbounds").getJSONObject(0))

        // The saved tag, port, password auth and account survive, while udp and sniffing's
        // destOverride are taken from the raw import.
        config.expect("inbounds.0.tag" to "socks-in", "inbounds.0.port" to 20000, "inbounds.0.settings.auth" to "password",
            "inbounds.0.settings.accounts.0.user" to "u", "inbounds.0.settings.udp" to true,
            "inbounds.0.sniffing.destOverride.0" to "tls")
    }

    /**
     * OLCRTC servers cannot become an Xray config and must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun olcrtcIsRejected() {
        gen(ServerConfig(Protocol.OLCRTC, "o", "room", 0, security = "olcrtc"))
    }
}
