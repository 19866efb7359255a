package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.vpn.CoreLogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Включить репортинг и выполнить первый отчёт сразу. */
internal fun ensureStartedLaunch(app: Context): suspend CoroutineScope.() -> Unit = {
    val idx = HealthReporter.prefs(app).getInt("index", -1)
    if (idx >= 0) {
        // Shares roundMutex with the loop's runDue, so this first report never overlaps a
        // scheduled round.
        HealthReporter.roundMutex.withLock {
            try {
                HealthReporter.runReport(app, idx)
                // Reached only when runReport returns; a failed report keeps the old last time,
                // KEY_PSTATE and KEY_SLOT.
                HealthReporter.prefs(app).edit()
                    .putLong(HealthReporter.KEY_LAST_MS, System.currentTimeMillis())
                    .remove(HealthReporter.KEY_PSTATE)
                    .remove(HealthReporter.KEY_SLOT)
                    .apply()
                CoreLogStore.append("Health: отчёт по индексу #$idx отправлен")
            } catch (e: Exception) {
                CoreLogStore.append("Health: ошибка отчёта: ${e.javaClass.simpleName}")
            }
        }
    }
    HealthReporter._enabled.value = true
}
