package cloud.raldaza.app

import android.app.Application
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.ui.theme.SkyThemes
import cloud.raldaza.app.vpn.DiagnosticsLog
import cloud.raldaza.app.vpn.GeoAssets
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore

/** Старт процесса: журналы, идентичность устройства, гео-базы и учётка локального SOCKS. */
class RaldazaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DiagnosticsLog.init(this, replayPrevious = true)
        DeviceIdentity.init(this)
        SkyThemes.init(this)
        GeoAssets.init(this)
        LocalSocks.init(this)
        BalancerDebugStore.isEnabled = BalancerDebug.enabled(this)
    }
}
