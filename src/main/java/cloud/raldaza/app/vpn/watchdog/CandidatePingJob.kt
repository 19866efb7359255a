package cloud.raldaza.app.vpn.watchdog

import cloud.raldaza.app.vpn.ServerPingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Параллельный пинг кандидатов [EmergencyReconnector]: число одновременных проверок
 * ограничено [Semaphore], ответившие `(кандидат, ответ)` пишутся в канал.
 * После завершения всех проверок канал закрывается.
 */
internal class CandidatePingJob(
        private val candidates: List<EmergencyReconnector.Candidate>,
        private val responsive: Channel<Pair<EmergencyReconnector.Candidate, ServerPingResult>>,
        private val semaphore: Semaphore,
        private val reconnector: EmergencyReconnector,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            val pings = candidates.mapIndexed { index, candidate ->
                scope.launch {
                    // Acquired outside the try, so a coroutine cancelled while waiting for a
                    // permit never releases one it did not get.
                    semaphore.acquire()
                    try {
                        // Каждый кандидат проверяется через свой xray-инстанс с индексом 600 + index.
                        val probe = reconnector.probe.verifyServerAtIndex(
                            candidate.server,
                            reconnector.dnsList(candidate),
                            600 + index,
                        )
                        // A null latency is the only failure signal here.
                        if (probe.latencyMs != null) {
                            reconnector.journalNote(
                                "кандидат ${reconnector.displayName(candidate)} прошёл проверку данных",
                            )
                            // This may suspend until the consumer reads. Results arrive in
                            // response order, not list order.
                            responsive.send(candidate to probe)
                        } else {
                            reconnector.journalFail(
                                "кандидат ${reconnector.displayName(candidate)} не отвечает: " +
                                    reconnector.failureText(probe),
                            )
                        }
                    } finally {
                        semaphore.release()
                    }
                }
            }
            // Все проверки завершены — больше в канал никто не пишет.
            pings.joinAll()
            // With an empty candidate list, the channel closes at once and the consumer sees no
            // results.
            responsive.close()
        }
    }
