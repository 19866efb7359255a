package cloud.raldaza.app.vpn

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Замер скорости загрузки через уже поднятый SOCKS (127.0.0.1:socksPort) в 4 потока.
 * Кидает, если нет доступных источников для замера.
 */
internal suspend fun XrayProbe.measureDownloadBytesPerSecOrThrow(
    socksPort: Int,
    onSample: (bps: Double, progress: Float) -> Unit,
): Double {
    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
    // A null result stops with IllegalStateException before any worker starts.
    val url = pickWorkingDownloadUrl(proxy)
        ?: error("Нет доступных источников для замера скорости")
    CoreLogStore.append("Speed test: качаем с $url в 4 потоков")
    // One registry is shared by all four workers.
    val registry = XrayProbe.ConnectionRegistry()
    // The stream count here must match the "4" in the log line above.
    return measureThroughput(4, onSample, registry) { addBytes ->
        downloadUntilCancelled(
            url, proxy,
            registry, addBytes,
        )
    }
}
