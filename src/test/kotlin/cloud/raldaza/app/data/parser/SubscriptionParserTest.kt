/*
 * Checks SubscriptionParser on three body shapes. The first is a base64 list of links with header
 * lines, the second a JSON array of raw configs with a base64 title header, and the third plain
 * text with percent signs and an ss link carrying a plugin query.
 */
package cloud.raldaza.app.data.parser

import cloud.raldaza.app.data.model.Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class SubscriptionParserTest {

    /**
     * A string of sixty-four hex characters, used as the olcrtc link key.
     */
    private val key = "ab".repeat(32)

    @Test
    fun base64BodyWithEveryLinkKindAndHeaderLines() {
        val vmess = Base64.getEncoder().encodeToString(
            """{"ps":"VM","add":"vm.example","port":"8443","id":"u-2","net":"ws","tls":"tls","path":"/ws"}""".toByteArray()
        )
        // The ss user part is encoded URL-safe and without padding, so the parser must accept that
        // form.
        val ssUser = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:secret".toByteArray())
        // Lines starting with # carry the title, usage and update interval. The last vmess link is
        // not valid base64 and must be dropped.
        val body = listOf(
            "#profile-title: My VPN",
            "#subscription-userinfo: upload=10; download=20; total=100; expire=1700000000",
            "#profile-update-interval: 12",
            "vless://u-1@vl.example:443?type=ws&security=tls&sni=s.example&path=%2Fp#VL",
            "vmess://$vmess",
            "trojan://pw@tr.example:443?security=tls#TR",
            "ss://$ssUser@ss.example:8388#SS",
            "hy2://hpw@hy.example:4443?sni=h.example&obfs=salamander&obfs-password=x#HY",
            "olcrtc://telemost?datachannel@room1#$key%client1\$Olc",
            "vmess://не-base64",
        ).joinToString("\n")
        // The whole body is base64-encoded once more, so the parser must decode it before
        // splitting it into lines.
        val sub = SubscriptionParser().parse(Base64.getEncoder().encodeToString(body.toByteArray()), "https://sub.example/s")

        assertEquals("My VPN", sub.title)
        assertEquals(12, sub.info.updateIntervalHours)
        // Upload, download, total and expire are all read from the single semicolon-separated
        // userinfo line.
        assertEquals(listOf(10L, 20L, 100L, 1700000000L), listOf(sub.info.upload, sub.info.download, sub.info.total, sub.info.expireEpochSec))
        // Seven links give six servers in link order: the broken vmess line yields nothing and
        // does not stop parsing.
        assertEquals(
            listOf(Protocol.VLESS, Protocol.VMESS, Protocol.TROJAN, Protocol.SHADOWSOCKS, Protocol.HYSTERIA2, Protocol.OLCRTC),
            sub.servers.map { it.protocol },
        )
        // Kotlin destructures a List only up to its fifth element, so the sixth server is taken by
        // index.
        val (vl, vm, tr, ss, hy) = sub.servers
        val olc = sub.servers[5]
        assertEquals(listOf("vl.example", "ws", "tls", "s.example", "/p"), listOf(vl.address, vl.network, vl.security, vl.sni, vl.path))
        assertEquals(listOf("VM", "vm.example", "8443", "u-2", "ws"), listOf(vm.name, vm.address, vm.port.toString(), vm.uuid, vm.network))
        assertEquals("pw", tr.password)
        assertEquals(listOf("aes-256-gcm", "secret", "ss.example", "8388"), listOf(ss.method, ss.password, ss.address, ss.port.toString()))
        // The hy2 obfs parameters end up in finalmask; this line checks only that the obfs type is
        // there.
        assertTrue(hy.finalmask, hy.finalmask.contains("salamander"))
        // The name follows the dollar sign, room1 sits after @ and client1 after the percent sign.
        assertEquals(listOf("Olc", "room1", "client1"), listOf(olc.name, olc.olcrtcRoomId, olc.olcrtcClientId))
    }

    @Test
    fun jsonBodyKeepsRawConfigsWithTheirBalancers() {
        val cfg = """{"remarks":"Pool","outbounds":[{"protocol":"vless","tag":"proxy-a",
            "settings":{"vnext":[{"address":"a.example","port":443}]},"streamSettings":{"network":"grpc","security":"reality",
            "realitySettings":{"serverName":"r.example"}}},{"protocol":"freedom"}],
            "routing":{"balancers":[{"tag":"b","selector":["proxy"]}]}}"""
        // The body is a JSON array, and the profile-title header has a base64: prefix, so the
        // title must be decoded from it.
        val sub = SubscriptionParser().parse("[$cfg]", "https://sub.example/j", mapOf("profile-title" to "base64:" + Base64.getEncoder().encodeToString("Джейсон".toByteArray())))

        assertEquals("Джейсон", sub.title)
        val server = sub.servers.single()
        // The server's name comes from remarks, and its address, network, security and sni come
        // from the vless outbound, with the reality serverName used as sni.
        assertEquals(listOf("Pool", "a.example", "grpc", "reality", "r.example"), listOf(server.name, server.address, server.network, server.security, server.sni))
        assertTrue(server.isRawConfig && server.hasBalancer)
    }

    @Test
    fun lonePercentLinesAreSkippedAndSsPluginLinkKeepsItsPort() {
        // Header lines whose value holds a lone percent sign must be skipped rather than fail the
        // parse.
        val body = listOf(
            "#announce: скидка 100% всем",
            "ss://YWVzLTI1Ni1nY206c2VjcmV0@ss.example:8388/?plugin=obfs-local#SS",
            "##name: 50% быстрее",
        ).joinToString("\n")
        val sub = SubscriptionParser().parse(body, "https://sub.example/p")

        // The announce line is dropped, so announce stays empty.
        assertEquals("", sub.info.announce)
        val ss = sub.servers.single()
        // The path and plugin query after the port must not leak into it, so port stays 8388.
        assertEquals(listOf("SS", "aes-256-gcm", "secret", "8388"), listOf(ss.name, ss.method, ss.password, ss.port.toString()))
    }
}
