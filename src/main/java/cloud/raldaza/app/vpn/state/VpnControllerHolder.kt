/*
 * Lazily builds one process-wide VpnController on first request, from the application context, a
 * ServiceVpnTransport and its own default-dispatcher scope.
 */
package cloud.raldaza.app.vpn.state

import android.content.Context
import cloud.raldaza.app.vpn.ServiceVpnTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide holder for the [VpnController] actor.
 */
object VpnControllerHolder {
    /**
     * Volatile lets the unlocked read in get see an instance published inside the lock.
     */
    @Volatile
    private var instance: VpnController? = null

    fun get(context: Context): VpnController {
        instance?.let { return it }
        return synchronized(this) {
            // Rechecked under the lock so two racing first callers create only one controller.
            instance ?: run {
                // The application context is used because the controller is held for the life of
                // the process.
                val appContext = context.applicationContext
                val created = createController(appContext)
                instance = created
                created
            }
        }
    }

    private fun createController(appContext: Context): VpnController {
        // SupervisorJob keeps one failing child coroutine from cancelling the whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        return VpnControllerImpl(transport = ServiceVpnTransport(appContext), scope = scope)
    }
}
