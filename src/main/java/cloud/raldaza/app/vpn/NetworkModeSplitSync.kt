package cloud.raldaza.app.vpn

import android.content.Context
import cloud.raldaza.app.data.repository.SplitTunnelRepository
import cloud.raldaza.app.vpn.net.NetworkMode
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectDetached
import cloud.raldaza.app.vpn.watchdog.ConnectionWatchdog
import cloud.raldaza.app.vpn.watchdog.WatchdogHolder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * **Автоматическое переключение раздельной туннелизации** при смене сети: в «белом списке» весь
 * трафик идёт в туннель, на обычной сети возвращаются правила раздельной маршрутизации.
 *
 * Новое правило применяется к уже работающему туннелю через штатное переподключение с
 * сохранённой сессией.
 */
object NetworkModeSplitSync {

    private val started = AtomicBoolean(false)

    /** Не переподключаемся чаще, чем раз в этот интервал. */
    private const val MIN_RECONNECT_INTERVAL_MS = 2 * 60_000L
    @Volatile
    private var lastReconnectAt = 0L

    /**
     * Пауза после смены режима сети, прежде чем решать, переподключаться ли. Если режим тем временем
     * сменился снова — отложенная задача отменяется и запускается заново.
     */
    private const val SETTLE_MS = 6_000L
    private var pending: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun ensureStarted(context: Context) {
        val app = context.applicationContext
        // Only the first call starts the collector. Later calls return at once, even with another
        // context, and the collector's captured app context stays.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            NetworkModeDetector.mode.collect { mode ->
                val forceOn = when (mode) {
                    NetworkMode.WHITELIST -> true
                    NetworkMode.NORMAL -> false
                    // Переходное «не знаю».
                    NetworkMode.UNKNOWN -> return@collect
                }
                // Правило уже такое — переподключаться не нужно.
                if (!SplitTunnelRepository.setForceFullTunnel(forceOn)) return@collect
                CoreLogStore.append(
                    if (forceOn) "Сеть с белым списком: весь трафик направляем в туннель"
                    else "Обычная сеть: возвращаем правила раздельной маршрутизации",
                )
                // Each accepted mode change drops the previous delayed job. A quick WHITELIST →
                // NORMAL → WHITELIST run therefore ends in one check, six seconds after the last
                // change.
                pending?.cancel()
                pending = scope.launch { reapplyWhenSafe(app) }
            }
        }
    }

    private suspend fun reapplyWhenSafe(app: Context) {
        // Дать сети «устаканиться» после смены режима.
        delay(SETTLE_MS)

        val controller = VpnControllerHolder.get(app)
        // Отключены — следующее подключение и так возьмёт актуальное правило, переподключать нечего.
        val current = controller.state.value
        // Only Connected triggers a reconnect. Connecting and error states are left alone here.
        if (current !is VpnState.Connected) return
        // Тоннель уже поднимает watchdog — его восстановление и так пересоберёт конфиг со свежим правилом.
        val watchdogStatus = WatchdogHolder.ensureStarted(app).status.value
        if (watchdogStatus.phase == ConnectionWatchdog.Phase.RECOVERING) {
            CoreLogStore.append("Смена правил маршрутизации: идёт реанимация, реконнект не нужен")
            return
        }

        // Работающий туннель уже поднят с желаемым правилом — пересобирать нечего.
        val wanted = cloud.raldaza.app.data.repository.SplitTunnelRepository(app).getConfig()
        // This compares the split config the running tunnel was built with to a freshly loaded
        // one. The stored flag may already have flipped back, making them equal again.
        if (RaldazaVpnService.appliedSplit == wanted) return

        // Анти-шторм: не чаще раза в MIN_RECONNECT_INTERVAL_MS.
        val now = android.os.SystemClock.elapsedRealtime()
        // Example: a reconnect at 100 s elapsed blocks further ones until 220 s. A skipped change
        // is not retried later.
        if (now - lastReconnectAt < MIN_RECONNECT_INTERVAL_MS) {
            CoreLogStore.append("Смена правил маршрутизации: реконнект был только что, пропускаем")
            return
        }

        // Параметры сохранённой сессии — переподключаемся с ними.
        val spec = VpnSessionStore(app).restore()
        if (spec == null) {
            CoreLogStore.append("Смена правил маршрутизации: сохранённой сессии нет, реконнект пропущен")
            return
        }
        // The stamp is set only once a reconnect is actually issued. A missing session leaves the
        // interval untouched.
        lastReconnectAt = now
        CoreLogStore.append("Применяем новые правила маршрутизации: переподключаемся")
        controller.connectDetached(current.server, spec, cloud.raldaza.app.vpn.state.ConnectOrigin.AUTO)
    }
}
