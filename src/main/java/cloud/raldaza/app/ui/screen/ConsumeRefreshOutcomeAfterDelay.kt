package cloud.raldaza.app.ui.screen

import kotlinx.coroutines.delay

/** Consumes the refresh outcome after a 3 s delay. */
internal suspend fun consumeRefreshOutcomeAfterDelay(onConsumeRefreshOutcome: () -> Unit) {
    // If cancelled during these 3 s, the outcome is never consumed.
    delay(3000L)
    onConsumeRefreshOutcome()
}
