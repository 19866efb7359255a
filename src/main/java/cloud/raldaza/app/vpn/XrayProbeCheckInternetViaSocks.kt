/*
 * Waits for the local SOCKS port to accept connections, then times an HTTP check through it,
 * logging before and after each step.
 */
package cloud.raldaza.app.vpn

internal suspend fun XrayProbe.checkInternetViaSocksLogged(
    socksPort: Int,
    timeoutMs: Int,
    checkUrl: String,
): Long {
    CoreLogStore.append("Probe: wait local SOCKS 127.0.0.1:$socksPort before HTTP check")
    waitForPort(socksPort, timeoutMs)
    CoreLogStore.append("Probe: local SOCKS 127.0.0.1:$socksPort is open; HTTP check $checkUrl")
    // Failures are logged, then rethrown unchanged by getOrThrow.
    return runCatching { http204ViaSocks(checkUrl, socksPort, timeoutMs) }.onSuccess {
        CoreLogStore.append("Probe: HTTP check OK in ${it}ms")
    }.onFailure {
        CoreLogStore.append("Probe: HTTP check failed: ${it.message ?: it.javaClass.simpleName}")
    }.getOrThrow()
}
