package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.LocalSocks
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * Жадная фаза фейловера из [VpnViewModel.runConnectFailoverGreedy]: перебирает серверы по мере
 * того, как они отвечают на пинг, и подключается к первому с выходом за пределами РФ.
 *
 * Если зарубежного выхода не нашлось, откатывается на последний отвечавший сервер с выходом RU.
 * Возвращает `true`, если в итоге осталось подключение (зарубежное или откат на РФ), иначе `false`.
 */
internal class GreedyFailoverPhase(
    private val sawResponsive: Ref.BooleanRef,
    private val attemptNo: Ref.IntRef,
    private val viewModel: VpnViewModel,
    private val context: Context,
    private val applyingServerKey: String,
    private val applyingStartedAtMillis: Long,
    private val pingable: List<IndexedServer>,
    private val checkUrl: String,
    private val excludedKeys: Set<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // At most six probes run at once, and this pool is passed to the ping job.
        val probePool = Semaphore(6)
        // The channel is unbounded so the ping job never suspends on send while this loop waits on
        // a slow connect attempt.
        val responsive = Channel<IndexedServer>(Channel.UNLIMITED)
        val pingJob =
            scope.launch {
                with(PingJob(pingable, responsive, probePool, viewModel, checkUrl, excludedKeys)) { pingAll() }
            }
        var found = false
        // Имя последнего сервера с выходом RU — для уведомления при откате на него.
        var ruTriedName: String? = null
        var lastAttemptedKey: String? = null
        var lastResponsive: IndexedServer? = null
        try {
            // Candidates arrive in the order they answered the ping, so the fastest responders are
            // tried first. The loop ends on break or when the channel closes.
            for (candidate in responsive) {
                // Любое попадание в канал = был живой (ответивший на пинг) сервер.
                sawResponsive.element = true
                // Корутину отменили — новых попыток не начинаем.
                if (!coroutineContext.isActive) break
                attemptNo.element++
                val name = candidate.server.name.ifBlank { candidate.server.address }
                val pingMs = viewModel.uiState.value.pingResults[candidate.key]

                // Подключаемся к кандидату и проверяем страну выхода.
                viewModel._uiState.update {
                    it.copy(
                        connectionState = ConnectionState.CONNECTING,
                        connectionStageText = "Пробуем другой сервер",
                        selectedServer = candidate.server,
                        selectedServerKey = candidate.key,
                        selectedServerPing = pingMs,
                        hasConnectionError = false,
                    )
                }
                viewModel.persistSelectedServerKey(candidate.key)
                CoreLogStore.append(
                    "Failover (greedy) попытка #${attemptNo.element}: $name " +
                        "(${pingMs ?: "?"} мс)",
                )
                val tunnelOk =
                    viewModel.attemptConnect(
                        context,
                        candidate.server,
                        candidate.key,
                        false,
                        applyingServerKey,
                        applyingStartedAtMillis,
                    )
                if (!tunnelOk) {
                    // After a failed attempt the tunnel is not on the last RU server any more, so
                    // the fallback must reconnect.
                    lastAttemptedKey = null // подключиться не удалось
                    continue
                }
                val exit = viewModel.connectedExitCountry()
                if (exit != "RU") {
                    found = true
                    lastAttemptedKey = null
                    // Выход вне РФ — поиск окончен.
                    viewModel._uiState.update {
                        it.copy(
                            toastMessage = "Переключились на $name",
                        )
                    }
                    break
                }
                ruTriedName = name
                lastAttemptedKey = candidate.key
                CoreLogStore.append("Failover (greedy): $name — выход RU, ищем зарубежный")
                viewModel.updateConnectionStage("Сервер в РФ — ищем зарубежный")
                // Only servers whose tunnel came up with an RU exit become the fallback. Failed
                // attempts never replace it.
                lastResponsive = candidate
            }
        } finally {
            // Pinging stops on break, exception or cancellation, so no probes outlive the search.
            pingJob.cancel()
        }

        // Зарубежный так и не нашли, но был живой сервер с выходом RU — остаёмся на последнем из них.
        val fallback = lastResponsive
        if (!found && fallback != null) {
            val fName = ruTriedName ?: fallback.server.name.ifBlank { fallback.server.address }
            val reconnected =
                if (lastAttemptedKey == fallback.key) {
                    // Последняя попытка уже подключила именно этот сервер — переподключаться не нужно.
                    true
                } else {
                    viewModel.attemptConnect(
                        context,
                        fallback.server,
                        fallback.key,
                        false,
                        applyingServerKey,
                        applyingStartedAtMillis,
                    )
                }
            // The result is true only if the RU fallback is actually connected.
            found = reconnected
            if (reconnected) {
                viewModel._uiState.update {
                    it.copy(
                        connectionState = ConnectionState.CONNECTED,
                        connectionStageText = null,
                        selectedServer = fallback.server,
                        selectedServerKey = fallback.key,
                        selectedServerPing = it.pingResults[fallback.key],
                        toastMessage = "Переключились на $fName (РФ)",
                        hasConnectionError = false,
                    )
                }
                viewModel.persistSelectedServerKey(fallback.key)
                viewModel.refineConnectedPing(fallback.server.usesXdns, LocalSocks.mainPort(context), fallback.key)
            }
        }
        return found
    }
}
