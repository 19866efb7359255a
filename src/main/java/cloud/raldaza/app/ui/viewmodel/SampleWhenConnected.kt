package cloud.raldaza.app.ui.viewmodel

/** Runs the traffic sampling step only while [connected] is true. */
internal suspend fun VpnViewModel.sampleWhenConnected(connected: Boolean) {
    // A false value returns at once, so nothing is sampled while disconnected.
    if (connected) {
        sampleTrafficWhileActive()
    }
}
