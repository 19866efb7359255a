package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.vpn.state.VpnState
import kotlinx.coroutines.coroutineScope

internal fun ensureStartedConnected(app: Context): suspend (VpnState.Connected?) -> Unit = { connected ->
    if (connected != null) {
        // Suspends until the loop is cancelled by the next session value.
        coroutineScope(ensureStartedLoop(app))
    }
}
