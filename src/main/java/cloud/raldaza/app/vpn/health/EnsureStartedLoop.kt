package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.vpn.CoreLogStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Пока туннель поднят: включить репортинг; через 3 минуты и дальше каждую
 * минуту — [HealthReporter.runDue]. В finally выключить репортинг — отчёты
 * останавливаются вместе с туннелем; при новой сессии collectLatest
 * перезапускает цикл.
 */
internal fun ensureStartedLoop(app: Context): suspend CoroutineScope.() -> Unit = {
    try {
        // A child job: its first report waits on roundMutex, not on this loop.
        launch(block = ensureStartedLaunch(app))
        HealthReporter._enabled.value = true
        delay(180_000L)
        while (true) {
            // Раунды выполняются строго последовательно.
            try {
                HealthReporter.roundMutex.withLock {
                    HealthReporter.runDue(app)
                }
            } catch (e: CancellationException) {
                // Rethrown so that collectLatest cancelling the session ends the loop instead of
                // being logged and retried.
                throw e
            } catch (e: Exception) {
                CoreLogStore.append("Health: ошибка проверки: ${e.javaClass.simpleName}")
            }
            delay(60_000L)
        }
    } finally {
        // Also runs on cancellation, so reporting is off whenever no session loop is active.
        HealthReporter._enabled.value = false
    }
}
