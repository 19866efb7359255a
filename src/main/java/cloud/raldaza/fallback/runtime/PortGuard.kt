package cloud.raldaza.fallback.runtime

import java.net.InetAddress
import java.net.ServerSocket

/**
 * Проверка локального порта: свободен, если на 127.0.0.1 его удаётся занять и сразу отпустить.
 */
object PortGuard {
    fun isFree(port: Int): Boolean = runCatching {
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
    }.isSuccess
}
