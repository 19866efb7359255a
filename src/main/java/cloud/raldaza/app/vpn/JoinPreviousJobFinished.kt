/*
 * Suspends until the given job completes, whether normally or cancelled, then always returns true.
 */
package cloud.raldaza.app.vpn

import kotlinx.coroutines.Job

/** Ожидает завершения предыдущего job и возвращает true. */
internal suspend fun joinPreviousJobFinished(previous: Job): Boolean {
    previous.join()
    return true
}
