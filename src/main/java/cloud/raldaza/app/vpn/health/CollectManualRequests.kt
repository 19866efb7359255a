package cloud.raldaza.app.vpn.health

import android.content.Context

// Каждый запрос из manualRequests сразу отправляет отчёт.
internal suspend fun collectManualRequests(app: Context) {
    // Requests are handled one at a time. The next waits until sendNow returns.
    HealthReporter.manualRequests.collect { HealthReporter.sendNow(app) }
}
