package cloud.raldaza.app.vpn.watchdog

import kotlinx.coroutines.delay

/**
 * Каждые stepMs проверяем восстановление. Если порта нет, считаем восстановленным.
 */
internal suspend fun ConnectionWatchdog.awaitBalancerRecovery(stepMs: Long): Boolean {
    // The first health check runs only after one full step has passed.
    delay(stepMs)
    while (true) {
        val port = connectedPort() ?: return true
        if (health(port)) return true
        delay(stepMs)
    }
}
