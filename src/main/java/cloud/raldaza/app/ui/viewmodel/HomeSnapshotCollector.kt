package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.Subscription
import kotlinx.coroutines.flow.FlowCollector

/**
 * Narrows each UI state to subscriptionsLoaded, selectedServerKey and subscriptions, in that
 * order, for the snapshot writer.
 */
class HomeSnapshotCollector(
    private val downstream: FlowCollector<Triple<Boolean, String?, List<Subscription>>>,
) : FlowCollector<VpnUiState> {
    override suspend fun emit(value: VpnUiState) {
        // Map each UI state to the fields the home snapshot depends on.
        downstream.emit(
            Triple(
                value.subscriptionsLoaded,
                value.selectedServerKey,
                value.subscriptions,
            )
        )
    }
}
