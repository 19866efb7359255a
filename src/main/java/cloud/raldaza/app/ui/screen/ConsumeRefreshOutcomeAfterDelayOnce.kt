package cloud.raldaza.app.ui.screen

import kotlinx.coroutines.delay

/** Consumes the refresh outcome after a 3 s delay. */
internal suspend fun consumeRefreshOutcomeAfterDelayOnce(onConsumeRefreshOutcome: () -> Unit) {
    // Cancellation during the delay throws, so the callback below never runs.
    delay(3000L)
    onConsumeRefreshOutcome()
}
