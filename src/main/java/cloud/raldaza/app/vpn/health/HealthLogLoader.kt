/*
 * Makes sure the health log is loaded, passing the application context rather than the given
 * context.
 */
package cloud.raldaza.app.vpn.health

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private class HealthLogLoader(private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        HealthReporter.ensureLogLoaded(context.applicationContext)
    }
}
