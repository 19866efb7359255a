/*
 * Wraps one health round for one index entry as a callable object and delegates directly to
 * HealthReporter.roundInner.
 */
package cloud.raldaza.app.vpn.health

import android.content.Context
import cloud.raldaza.app.vpn.health.HealthReporter.IndexEntry
import cloud.raldaza.app.vpn.health.HealthReporter.LogEntry
import kotlinx.coroutines.CoroutineScope

private class HealthRoundRunner(
    private val app: Context,
    private val url: String,
    private val entry: IndexEntry,
    private val manual: Boolean,
) {
    /**
     * The scope is unused; the round runs in the caller's coroutine.
     */
    suspend operator fun invoke(scope: CoroutineScope): LogEntry {
        return HealthReporter.roundInner(app, url, entry, manual)
    }
}
