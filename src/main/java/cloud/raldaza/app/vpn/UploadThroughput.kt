/*
 * Measures upload speed by pushing one upload stream through the local SOCKS proxy, with
 * measureThroughput handling sampling, the 8-second limit and the final rate.
 */
package cloud.raldaza.app.vpn

import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.coroutineScope

/**
 * Замер скорости отдачи: один поток [XrayProbe.uploadOnce] через локальный SOCKS-порт xray.
 */
internal suspend fun XrayProbe.measureUploadBytesPerSecSingleStream(
    socksPort: Int,
    onSample: (Double, Float) -> Unit,
): Double = coroutineScope {
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
    // The same registry goes to uploadOnce and measureThroughput, so measureThroughput can close
    // the upload socket when the measurement ends.
    val registry = XrayProbe.ConnectionRegistry()
    measureThroughput(1, onSample, registry) {
        onBytes -> uploadOnce(proxy, onBytes, registry)
    }
}
