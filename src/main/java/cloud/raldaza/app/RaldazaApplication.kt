/*
 * Sets up process-wide services in onCreate, which Android runs before the app's activities and
 * services are created. The calls run in a fixed order on the main thread, and each call must
 * return before the next starts.
 */
package cloud.raldaza.app

import android.app.Application
import cloud.raldaza.app.crash.CrashHandler
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.ui.theme.SkyThemes
import cloud.raldaza.app.vpn.DiagnosticsLog
import cloud.raldaza.app.vpn.GeoAssets
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.NetworkModeSplitSync
import cloud.raldaza.app.vpn.ProcessRestarter
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import cloud.raldaza.app.vpn.health.HealthReporter
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import cloud.raldaza.app.vpn.watchdog.ReconnectJournal

/**
 * Старт процесса: перехват падений, журналы, идентичность устройства, гео-базы, учётка локального SOCKS
 * и фоновые службы (режим сети, раздельная маршрутизация, отчёты о здоровье серверов).
 */
class RaldazaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The crash handler is installed first, so an exception thrown by any initializer below
        // already produces a crash report.
        CrashHandler.install(this)
        DiagnosticsLog.init(this, replayPrevious = true)
        ProcessRestarter.replayPersistedLog(this)
        ReconnectJournal.init(this)
        DeviceIdentity.init(this)
        SkyThemes.init(this)
        GeoAssets.init(this)
        // Geo asset setup is split in two: init runs before this line with the context, and the
        // refresh here is started without waiting for it.
        GeoAssets.ensureFreshAsync()
        LocalSocks.init(this)
        // The balancer debug flag is read once at process start and copied into
        // BalancerDebugStore.
        BalancerDebugStore.isEnabled = BalancerDebug.enabled(this)
        NetworkModeDetector.ensureStarted(this)
        NetworkModeSplitSync.ensureStarted(this)
        HealthReporter.ensureStarted(this)
    }
}
