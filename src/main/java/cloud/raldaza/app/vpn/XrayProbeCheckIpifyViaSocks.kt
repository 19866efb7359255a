/*
 * Fetches ipify JSON through the local SOCKS port, logs the result and returns its elapsed
 * milliseconds.
 */
package cloud.raldaza.app.vpn

internal suspend fun XrayProbe.checkIpifyViaSocksLogged(socksPort: Int, timeoutMs: Int): Long {
    CoreLogStore.append("Probe: api.ipify via SOCKS 127.0.0.1:$socksPort")
    // Only 160 body characters are logged; errors are logged, then rethrown.
    return runCatching {
        httpGetViaSocks("https://api.ipify.org?format=json", socksPort, timeoutMs)
    }.onSuccess { result ->
        CoreLogStore.append("Probe: api.ipify OK in ${result.elapsedMs}ms · ${result.body.take(160)}")
    }.onFailure {
        CoreLogStore.append("Probe: api.ipify failed: ${it.message ?: it.javaClass.simpleName}")
    }.getOrThrow().elapsedMs
}
