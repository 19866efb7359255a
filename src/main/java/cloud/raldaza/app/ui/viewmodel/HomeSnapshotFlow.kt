/*
 * Wraps a UI state flow so each collector receives, per state, the loaded flag, selected server
 * key and subscription list as a triple.
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Subscription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeSnapshotFlow(private val upstream: Flow<VpnUiState>) : Flow<Triple<Boolean, String?, List<Subscription>>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, String?, List<Subscription>>>) {
        upstream.collect(HomeSnapshotCollector(collector))
    }
}
