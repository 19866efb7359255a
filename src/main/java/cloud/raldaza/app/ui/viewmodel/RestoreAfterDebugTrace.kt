/*
 * Packages the post-trace restore step as a suspendable callable, so the caller can run it later
 * with the stored trace job and target server.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Восстанавливает подключение после отладочной трассировки из [VpnViewModel.runDebugTrace]
 * через [VpnViewModel.restoreConnectionAfterDebug].
 */
internal class RestoreAfterDebugTrace(
    private val viewModel: VpnViewModel,
    private val context: Context,
    private val traceJob: Job?,
    private val restoreTarget: IndexedServer,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the view model's restore finishes; traceJob may be null.
        viewModel.restoreConnectionAfterDebug(context, traceJob, restoreTarget)
    }
}
