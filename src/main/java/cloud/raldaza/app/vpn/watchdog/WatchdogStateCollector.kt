package cloud.raldaza.app.vpn.watchdog

import cloud.raldaza.app.vpn.state.VpnState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Сборщик [VpnState] для [ConnectionWatchdog]: включает мониторинг рабочего канала
 * в [VpnState.Connected] и снимает его после отключения / начала остановки.
 * [wasActive] хранит, было ли предыдущее состояние активным.
 */
internal class WatchdogStateCollector(
    private val watchdog: ConnectionWatchdog,
    private val wasActive: Ref.BooleanRef,
) : FlowCollector<VpnState> {
        /**
         * wasActive still holds the previous state at this point. It is updated only at the end of
         * this method.
         */
        override suspend fun emit(state: VpnState) {
            when (state) {
                // Туннель поднят — следим за рабочим каналом.
                is VpnState.Connected -> {
                    // Cleared on every Connected, so the next drop is judged fresh and not as part
                    // of an earlier teardown.
                    watchdog.ownTeardown = false
                    watchdog.ensureMonitoring()
                }
                // Туннель гаснет. Если это сделала наша собственная попытка переподключения
                // (без команды стоп от пользователя), мониторинг остаётся живым и продолжает
                // реанимацию; иначе мониторинг снимается.
                is VpnState.Disconnected, is VpnState.Disconnecting -> {
                    val userRequested = watchdog.controller.stopRequested.value
                    val monitoring = watchdog.monitorJob != null && watchdog.monitorJob?.isActive == true
                    // The window stays open only while monitoring runs, no stop was requested, and
                    // either an own attempt is in progress or an own teardown has already begun.
                    val reconnectWindow = monitoring && !userRequested &&
                        (watchdog.ownAttemptDepth > 0 || watchdog.ownTeardown)
                    if (reconnectWindow) {
                        // Logged only on entering the window. A Disconnecting followed by
                        // Disconnected reports once.
                        if (!watchdog.ownTeardown) {
                            watchdog.fail("попытка переподключения погасила туннель — продолжаем реанимацию")
                        }
                        watchdog.ownTeardown = true
                        // Only the final Disconnected wakes the monitor, not the intermediate
                        // Disconnecting. trySend never suspends.
                        if (state is VpnState.Disconnected) {
                            watchdog.wakeChannel?.trySend(Unit)
                        }
                    } else {
                        watchdog.ownTeardown = false
                        watchdog.stopMonitoring()
                        // Туннель упал без команды стоп после активного состояния:
                        // [wasActive] отсеивает Disconnected, которому не предшествовало
                        // активное состояние.
                        if (state is VpnState.Disconnected && wasActive.element && !userRequested) {
                            watchdog.watchUnexpectedDisconnect()
                        }
                    }
                }
                is VpnState.Connecting -> {
                }
            }
            // Любое состояние, кроме Disconnected, снимает наблюдение за внезапным обрывом.
            if (state !is VpnState.Disconnected) {
                watchdog.unexpectedDisconnectJob?.cancel()
                watchdog.unexpectedDisconnectJob = null
            }
            // Connecting and Disconnecting also count as active here.
            wasActive.element = state !is VpnState.Disconnected
        }
    }
