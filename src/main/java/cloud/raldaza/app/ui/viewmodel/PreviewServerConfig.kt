package cloud.raldaza.app.ui.viewmodel

import android.content.Context

import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.balancer.BalancerDebug

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates the xray JSON config that would be used for [serverKey] without
 * establishing a VPN tunnel, and returns it pretty-printed.
 */
internal suspend fun VpnViewModel.previewServerConfigResult(
    server: ServerConfig,
    serverKey: String,
    ctx: Context,
): String =
    withContext(Dispatchers.IO) {
        // This runs on Dispatchers.IO, so the DNS lookup and config generation stay off the
        // caller's thread.
        val dnsServers = dnsServersFor(server, serverKey)
        val socks = mainSocksPort()
        val jsonStr =
            configGenerator.generate(
                server = server,
                dnsServers = dnsServers,
                socksPort = socks,
                balancerDebug = BalancerDebug.enabled(ctx),
            )
        prettyJson(jsonStr)
    }
