/*
 * Waits for the refresh job and returns its Boolean. Await rethrows the job's failure.
 */
package cloud.raldaza.app.ui.viewmodel

import kotlinx.coroutines.Deferred

internal suspend fun refreshSubscriptionResult(job: Deferred<Boolean>): Boolean =
    job.await()
