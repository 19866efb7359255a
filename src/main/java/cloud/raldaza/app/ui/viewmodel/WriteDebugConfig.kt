/*
 * Generates the config for a debug connection with the main SOCKS port and the current
 * balancer-debug flag, saves it to app files and returns the same JSON.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import java.io.File

internal suspend fun VpnViewModel.writeDebugConfig(
    context: Context,
    server: ServerConfig,
    dns: List<String>,
): String {
    val json = configGenerator.generate(
        server = server,
        dnsServers = dns,
        socksPort = mainSocksPort(),
        balancerDebug = BalancerDebug.enabled(context),
    )
    // Each call overwrites the previous debug config file.
    File(context.applicationContext.filesDir, "xray-config-debug.json").writeText(json)
    return json
}
