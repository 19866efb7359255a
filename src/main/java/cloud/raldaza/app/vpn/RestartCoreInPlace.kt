/*
 * Starts Xray again with the spec's existing config path and waits until it is ready on the spec's
 * SOCKS port, logging each outcome to CoreLogStore with the elapsed time measured from before the
 * start.
 */
package cloud.raldaza.app.vpn

import android.os.SystemClock

import cloud.raldaza.app.vpn.state.TunnelSpec

/**
 * Перезапускает ядро Xray на месте, не трогая TUN, и ждёт его готовности.
 * Возвращает флаг «ядро снова готово».
 */
internal suspend fun restartCoreInPlace(
    reason: String,
    service: RaldazaVpnService,
    spec: TunnelSpec,
): Boolean {
    val started = SystemClock.elapsedRealtime()
    CoreLogStore.append("Xray: перезапуск на месте ($reason), TUN остаётся")
    val result = runCatching {
        service.xrayProcess.start(spec.configPath)
        service.xrayProcess.awaitReady(socksPort = spec.socksPort)
    }
    result.exceptionOrNull()?.let {
        CoreLogStore.append("Xray: перезапуск на месте не удался: ${it.message}")
    }
    // getOrDefault turns a thrown error into false, so the else branch logs failureReason both
    // when awaitReady returned false and when start or awaitReady threw.
    val ok = result.getOrDefault(false)
    if (ok) {
        CoreLogStore.append("Xray перезапущен на месте за ${SystemClock.elapsedRealtime() - started} мс")
    } else {
        val failureReason = service.xrayProcess.failureReason()
        CoreLogStore.append("Xray не поднялся после перезапуска на месте ($failureReason)")
    }
    return ok
}
