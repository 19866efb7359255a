/*
 * Repeats single downloads through the proxy until the coroutine is cancelled, feeding byte counts
 * to the caller and pausing briefly after errors.
 */
package cloud.raldaza.app.vpn

import java.net.Proxy
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Воркер: крутит загрузку, пока не отменят. Ошибки — тихий повтор через 150 мс. */
internal suspend fun XrayProbe.downloadUntilCancelled(
    url: String,
    proxy: Proxy,
    registry: XrayProbe.ConnectionRegistry,
    addBytes: (Long) -> Unit,
) {
    while (coroutineContext.isActive) {
        try {
            downloadOnce(url, proxy, addBytes, registry)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            delay(150)
        }
    }
}
