/*
 * Checks how inspectRawConfig reads a raw JSON config: its proxy outbounds, the balancer's pool
 * and strategy, its DNS servers and its routing rule count.
 */
package cloud.raldaza.app.data.parser

import org.junit.Assert.assertEquals
import org.junit.Test

class RawConfigInspectorTest {

    @Test
    fun balancerPoolIsTheProxiesItsSelectorNames() {
        val details = inspectRawConfig(
            """{"outbounds":[
                {"tag":"proxy-a","protocol":"vless","settings":{"vnext":[{"address":"a.example","port":443}]},
                 "streamSettings":{"network":"xhttp","security":"reality","realitySettings":{"serverName":"r.example"}}},
                {"tag":"proxy-b","protocol":"trojan","settings":{"servers":[{"address":"b.example","port":8443}]}},
                {"tag":"spare","protocol":"shadowsocks","settings":{"servers":[{"address":"c.example","port":1}]}},
                {"tag":"direct","protocol":"freedom"}],
              "routing":{"balancers":[{"tag":"bal","selector":["proxy"],"strategy":{"type":"leastPing"}}],"rules":[{},{}]},
              "dns":{"servers":["1.1.1.1",{"address":"8.8.8.8"}]}}"""
        )!!

        // The freedom outbound tagged direct is not a proxy node, and the three proxies keep their
        // config order.
        assertEquals(listOf("proxy-a", "proxy-b", "spare"), details.proxyNodes.map { it.tag })
        // The selector entry proxy picks proxy-a and proxy-b but not spare, and the pool's
        // addresses come from vnext and servers alike.
        assertEquals(listOf("proxy-a", "proxy-b"), details.balancerNodes.map { it.tag })
        assertEquals(listOf("a.example", "b.example"), details.balancerNodes.map { it.address })
        assertEquals("leastPing", details.balancerStrategy)
        // DNS entries are taken both as plain strings and as objects with an address.
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), details.dns)
        // Two empty rule objects still count as two rules.
        assertEquals(2, details.ruleCount)
    }
}
