package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.data.model.ServerConfig
import java.io.File

/**
 * Overwrites xray-config-debug.json in app files on each call and returns the written JSON.
 */
private suspend fun VpnViewModel.writeDebugConfig(
    context: Context,
    server: ServerConfig?,
    dns: List<String>,
): String {
    val json = configGenerator.generate(
        outbound = server,
        clientDns = dns,
        socksPort = mainSocksPort(),
        useTun = true,
    )
    File(context.applicationContext.filesDir, "xray-config-debug.json").writeText(json)
    return json
}
