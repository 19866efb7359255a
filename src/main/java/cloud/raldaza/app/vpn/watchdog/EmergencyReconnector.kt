package cloud.raldaza.app.vpn.watchdog

import android.content.Context
import android.content.SharedPreferences
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.viewmodel.serverPingKey
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.ServerPingResult
import cloud.raldaza.app.vpn.XrayProbe
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.state.ConnectOrigin
import cloud.raldaza.app.vpn.state.ConnectResult
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnController
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectAndAwait
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Аварийный подбор сервера, когда через туннель пропал интернет.
 *
 * Сначала текущий сервер проверяется временным ядром в обход туннеля: если он отвечает,
 * туннель переподнимается на нём же. Иначе параллельно проверяются запасные серверы
 * (ограниченное по кругу окно), и туннель переключается на первый прошедший с выходом
 * не в России; RU-выход остаётся последним запасным вариантом.
 */
class EmergencyReconnector(
    private val context: Context,
    private val repository: SubscriptionRepository,
    private val probe: XrayProbe,
    private val configGenerator: XrayConfigGenerator,
    private val controller: VpnController,
) {

    /** Итог аварийного перебора. */
    sealed interface Result {
        /**
         * Вернулись в работающий туннель. [switched]: false — остались на прежнем сервере,
         * true — переключились на другой. [country] — страна выхода, если известна.
         */
        data class Reconnected(
            val serverName: String,
            val country: String?,
            val switched: Boolean = true,
        ) : Result
        /**
         * Returned when no server gave internet, when "stay" mode forbids searching, or when there
         * are no servers at all.
         */
        data object BadNetwork : Result
    }

    /** Кандидат для перебора: сервер, его подписка и ключ. */
    private data class Candidate(
        val subscription: Subscription,
        val server: ServerConfig,
        val key: String,
    )

    /** Причина неудачи последней проверки текущего сервера. */
    @Volatile var lastPingError: String? = null
        private set

    /**
     * Проверяет текущий сервер полной проверкой в обход туннеля. Возвращает задержку в мс
     * или null; текст причины кладётся в [lastPingError].
     */
    suspend fun checkCurrentServer(): Long? {
        // Olcrtc servers are never checked here. An active Olcrtc server is reported as not found.
        val all = repository.subscriptions.flatMap { sub ->
            sub.servers.filter { !it.isOlcrtc }.map { server ->
                Candidate(sub, server, serverPingKey(sub, server))
            }
        }
        // When the tunnel is not connected, this is the last saved selection.
        val activeKey = activeKey(all)
        val active = all.find { it.key == activeKey }
        if (active == null) {
            lastPingError = "текущий сервер не найден в подписках"
            return null
        }
        val result = probe.verifyServerAtIndex(
            active.server, dnsList(active), NETWORK_CHECK_PING_INDEX,
        )
        lastPingError = failureText(result)
        return result.latencyMs
    }

    /**
     * При приоритете «свой сервер» проверяет изначальный (якорный) сервер полной проверкой
     * и, если он снова проходит, переключает туннель обратно на него. null — остаёмся где были.
     */
    suspend fun returnToAnchorIfPossible(): Result.Reconnected? {
        // Only the "own server" priority returns to the anchor. Other priorities stay where they
        // are.
        if (readReconnectPriority() != ReconnectPriority.SERVER) return null
        val anchorKey = readAnchorKey() ?: return null
        val all = repository.subscriptions.flatMap { sub ->
            sub.servers.filter { !it.isOlcrtc }.map { s -> Candidate(sub, s, serverPingKey(sub, s)) }
        }
        val activeKey = activeKey(all)
        // Already on the anchor, so there is nothing to return to.
        if (activeKey == anchorKey) return null
        val anchor = all.find { it.key == anchorKey } ?: return null
        val activeCandidate = activeKey?.let { k -> all.find { it.key == k } }

        // The anchor check has its own core index, apart from the current-server check.
        val res = probe.verifyServerAtIndex(anchor.server, dnsList(anchor), ANCHOR_PING_INDEX)
        if (res.latencyMs == null) {
            journalNote("изначальный сервер ${displayName(anchor)} отвечает, но полную проверку не прошёл: ${failureText(res)}")
            return null
        }

        val name = displayName(anchor)
        ReconnectJournal.keep()
        journalOk("изначальный сервер $name снова доступен (${res.latencyMs} мс) — возвращаемся")

        // При неудаче switchTo сам поднимает обратно прежний сервер.
        val socks = switchTo(anchor, activeCandidate) ?: return null
        persistSelected(anchor.key)
        // If the probe did not learn the exit country, it is asked through the new tunnel's SOCKS
        // port.
        val country = res.exitCountryCode ?: probe.fetchExitCountry(socks)
        return Result.Reconnected(name, country)
    }

    /** Режим «Не переключаться» (приоритет [ReconnectPriority.STAY]): запасной сервер не ищем. */
    fun holdsCurrentServer(): Boolean = readReconnectPriority() == ReconnectPriority.STAY

    /** Поднимает туннель обратно на текущий (выбранный) сервер без проверки интернета. */
    suspend fun restoreSelected(): Boolean {
        val all = repository.subscriptions.flatMap { sub ->
            sub.servers.filter { !it.isOlcrtc }.map { s -> Candidate(sub, s, serverPingKey(sub, s)) }
        }
        val key = activeKey(all)
        val candidate = key?.let { k -> all.find { it.key == k } }
        if (candidate == null) {
            journalFail("поднять туннель обратно не на чем: выбранный сервер не найден в подписках")
            return false
        }
        journalNote("туннель погашен — поднимаем его обратно на ${displayName(candidate)}, без проверки интернета")
        return restore(candidate)
    }

    /**
     * Выполняет перебор. [Result.Reconnected] — туннель снова работает (на прежнем или на
     * другом сервере), [Result.BadNetwork] — подходящего сервера не нашлось.
     *
     * [sameSubscriptionOnly] — искать запасной сервер только среди серверов подписки
     * текущего сервера.
     */
    suspend fun run(sameSubscriptionOnly: Boolean = false): Result = coroutineScope {
        val all = repository.subscriptions.flatMap { sub ->
            sub.servers.filter { !it.isOlcrtc }.map { s -> Candidate(sub, s, serverPingKey(sub, s)) }
        }
        // Olcrtc servers are already excluded, so a list made only of them also ends here.
        if (all.isEmpty()) {
            journalFail("нет серверов для аварийного подбора")
            return@coroutineScope Result.BadNetwork
        }

        // Сначала проверяем текущий сервер временным ядром в обход туннеля: если он отвечает,
        // переподнимаем туннель на нём же.
        val currentKey = activeKey(all)
        val currentCandidate = currentKey?.let { k -> all.find { it.key == k } }
        if (currentCandidate != null) {
            journalNote("проверяем текущий сервер ${displayName(currentCandidate)} временным ядром мимо туннеля")
            val probeResult = probe.verifyServerAtIndex(
                currentCandidate.server, dnsList(currentCandidate), NETWORK_CHECK_PING_INDEX,
            )
            if (probeResult.latencyMs != null) {
                journalOk("текущий сервер ${displayName(currentCandidate)} отвечает мимо туннеля — переподнимаем туннель на нём")
                val socks = connectTo(currentCandidate)
                if (socks != null) {
                    journalOk("текущий сервер ${displayName(currentCandidate)} восстановлен")
                    val country = probeResult.exitCountryCode
                        ?: probe.fetchExitCountry(socks)
                    return@coroutineScope Result.Reconnected(displayName(currentCandidate), country, switched = false)
                }
                // connectTo failed. If the tunnel is down, it is raised again on the same server
                // without an internet check, so the device is not left without a tunnel.
                if (controller.state.value !is VpnState.Connected) {
                    restore(currentCandidate)
                }
                journalFail("после переподъёма интернета нет — остаёмся на текущем, ищем запасной")
            } else {
                journalFail(
                    "текущий сервер ${displayName(currentCandidate)} не прошёл проверку " +
                        "(${failureText(probeResult)}) — туннель не трогаем, ищем запасной"
                )
            }
        }

        // Checked only after the current server has had its chance, so "stay" mode still rebuilds
        // the tunnel on the same server.
        if (holdsCurrentServer()) {
            journalNote("режим «Не переключаться»: запасной сервер не ищем")
            return@coroutineScope Result.BadNetwork
        }

        // Subscriptions are matched by URL. Without a known current server the whole list is used.
        val scoped = if (sameSubscriptionOnly && currentCandidate != null) {
            all.filter { it.subscription.url == currentCandidate.subscription.url }
        } else {
            all
        }
        if (sameSubscriptionOnly && currentCandidate != null) {
            journalNote("этап 1 — подбор внутри подписки текущего сервера (${scoped.size} серв.)")
        }

        // The current server was already checked above, so it is left out of the sweep.
        val eligible = scoped.filter { it.key != currentKey }
        // Also reached when sameSubscriptionOnly leaves only the current server.
        if (eligible.isEmpty()) return@coroutineScope Result.BadNetwork
        // За один свип берём по кругу следующие [SWEEP_QUOTA] серверов.
        val candidates = rotatingWindow(eligible, SWEEP_QUOTA, sweepOffset)
        if (candidates.size < eligible.size) {
            journalNote("свип ограничен квотой ${candidates.size}/${eligible.size} серверов (ротация по циклам)")
        }

        // At most two temporary probe cores run at once, whatever the window size.
        val pingSem = Semaphore(2)
        val found = Channel<Pair<Candidate, ServerPingResult>>(Channel.UNLIMITED)
        val producer = launch { CandidatePingJob(candidates, found, pingSem, this@EmergencyReconnector)(this) }

        // Первый прошедший сервер с выходом в России — запасной вариант на конец перебора.
        var firstRu: Candidate? = null
        // Прежний туннель перепроверяется только до первой попытки переключения.
        var switched = false
        try {
            // Results arrive in the order probes finish, not list order, so the first server to
            // pass is tried first. The loop ends when the producer closes the channel.
            for ((candidate, probeResult) in found) {
                if (!isActive) break
                val name = displayName(candidate)
                val country = probeResult.exitCountryCode
                journalOk("$name прошёл полную проверку, страна выхода ${country ?: "?"}")
                // An RU exit is never taken while non-RU results keep arriving. Only the first one
                // passing is kept for the end.
                if (country == "RU") {
                    journalNote("выход в России: держим $name запасным и ищем дальше")
                    if (firstRu == null) firstRu = candidate
                    continue
                }

                // The old tunnel is rechecked only while it has not yet been replaced. If it
                // carries traffic again, staying beats switching.
                if (currentCandidate != null && !switched) {
                    if (recheckOld(currentCandidate)) {
                        return@coroutineScope Result.Reconnected(displayName(currentCandidate), null, switched = false)
                    }
                }

                // Set before the switch attempt, so a failed switch still disables the recheck of
                // the old tunnel. switchTo has already put the fallback back up by then.
                switched = true
                journalNote("переключаемся на $name (пинг ${probeResult.latencyMs}мс)")
                val socks = switchTo(candidate, currentCandidate)
                if (socks != null) {
                    persistSelected(candidate.key)
                    val exitCountry = country ?: probe.fetchExitCountry(socks)
                    return@coroutineScope Result.Reconnected(name, exitCountry, switched = true)
                }
            }
        } finally {
            // Runs on return, break or error alike, so probes still running or waiting for a
            // permit are cancelled rather than left alive after a server has been chosen.
            producer.cancel()
        }

        // Серверов с выходом не в России не нашлось — пробуем первый RU-сервер.
        val ru = firstRu
        if (ru != null) {
            val name = displayName(ru)
            // Same rule as in the loop: if no switch was attempted, the old tunnel gets one last
            // check before falling back to RU.
            if (currentCandidate != null && !switched) {
                if (recheckOld(currentCandidate)) return@coroutineScope Result.Reconnected(displayName(currentCandidate), null, switched = false)
            }
            val socks = switchTo(ru, currentCandidate)
            if (socks != null) {
                persistSelected(ru.key)
                journalNote("не-RU не нашли, переключились на RU-сервер $name")
                return@coroutineScope Result.Reconnected(name, "RU", switched = true)
            }
        }

        journalFail("Запасной сервер не найден")
        Result.BadNetwork
    }

    /**
     * Окно из [n] серверов по кругу, начиная с позиции [offset] (по модулю размера списка).
     * Позиция сдвигается на [n] при каждом вызове, так что следующий свип берёт следующих.
     * Если серверов не больше квоты — весь список.
     */
    private fun rotatingWindow(list: List<Candidate>, n: Int, offset: AtomicInteger): List<Candidate> {
        // With no more servers than the quota, the whole list is returned and the shared position
        // does not advance.
        if (list.size <= n) return list
        // The position is shared by the whole process and advances by n on every call. With 10
        // eligible servers and n = 6, successive sweeps start at 0, 6 and 2: the second takes
        // 6,7,8,9,0,1. mod keeps the start non-negative even after the counter wraps past
        // Int.MAX_VALUE.
        val start = offset.getAndAdd(n).mod(list.size)
        val rotated = list.drop(start) + list.take(start)
        return rotated.take(n)
    }

    /** Проверяет, идёт ли интернет через прежний туннель, если он всё ещё поднят на [activeCandidate]. */
    private suspend fun recheckOld(activeCandidate: Candidate): Boolean {
        // false when the tunnel is down or now runs on another server. The throughput check only
        // counts for the same server.
        val cur = controller.state.value as? VpnState.Connected ?: return false
        if (cur.server.key != activeCandidate.key) return false
        // The check signals failure by throwing, so any exception means no internet.
        return runCatching {
            probe.verifyTunnelThroughput(cur.socksPort, activeCandidate.server.usesXdns)
        }.isSuccess
    }

    /**
     * Переключается на [target] с проверкой интернета и возвращает порт SOCKS. При неудаче
     * поднимает обратно [fallback] (или [target], если туннель не поднят) и возвращает null.
     */
    private suspend fun switchTo(target: Candidate, fallback: Candidate?): Int? {
        val socks = connectTo(target)
        if (socks != null) return socks
        // If there is no distinct fallback and the tunnel is down, the target itself is raised
        // without a check, so some tunnel stays up.
        if (fallback != null && fallback.key != target.key) {
            journalFail("${displayName(target)} после переключения не дал интернета — возвращаем ${displayName(fallback)}")
            restore(fallback)
        } else if (controller.state.value !is VpnState.Connected) {
            restore(target)
        }
        return null
    }

    /** Поднимает туннель на [candidate] без проверки интернета. */
    private suspend fun restore(candidate: Candidate): Boolean {
        val result = connectTunnel(candidate) ?: return false
        journalOk("туннель снова на ${displayName(candidate)} (SOCKS ${result.socksPort})")
        return true
    }

    /** Поднимает туннель и проверяет интернет через него. Порт SOCKS или null. */
    private suspend fun connectTo(candidate: Candidate): Int? {
        val name = displayName(candidate)
        val startedAt = System.currentTimeMillis()
        val result = connectTunnel(candidate) ?: return null
        journalOk("$name: туннель поднят за ${System.currentTimeMillis() - startedAt} мс, проверяем интернет")
        val checkStartedAt = System.currentTimeMillis()
        val probeKind = if (candidate.server.usesXdns) "загрузка 1 КБ (xdns)" else "докачка 97 КБ"
        // Балансировщику нужно время на прогрев, поэтому ему даётся несколько попыток с паузой.
        val attempts = if (candidate.server.hasBalancer) BALANCER_VERIFY_ATTEMPTS else 1
        repeat(attempts) { attempt ->
            val attemptStart = System.currentTimeMillis()
            val verify = runCatching { probe.verifyTunnelThroughput(result.socksPort, candidate.server.usesXdns) }
            if (verify.isSuccess) {
                journalOk("$name: интернет есть ($probeKind, ${System.currentTimeMillis() - checkStartedAt} мс)")
                return result.socksPort
            }
            val err = verify.exceptionOrNull()
            // Error text is cut to 160 characters so one failure cannot flood the journal.
            val errText = err?.let { ": ${(it.message ?: it.javaClass.simpleName).take(160)}" }.orEmpty()
            // The pause is taken only between attempts, never after the last.
            if (attempt < attempts - 1) {
                journalNote("$name: $probeKind не прошла (попытка ${attempt + 1} из $attempts, ${System.currentTimeMillis() - attemptStart} мс$errText), балансировщик прогревается")
                delay(BALANCER_VERIFY_RETRY_MS)
            } else {
                val tries = if (attempts > 1) ", попыток $attempts" else ""
                journalFail("$name: интернета через туннель нет ($probeKind не прошла за ${System.currentTimeMillis() - attemptStart} мс$errText$tries)")
            }
        }
        return null
    }

    /**
     * Пишет конфиг, ждёт окончания остановки прежнего туннеля и подключается.
     * null — туннель не поднялся или пользователь выключил VPN.
     */
    private suspend fun connectTunnel(candidate: Candidate): ConnectResult.Connected? {
        val name = displayName(candidate)
        val socksPort = LocalSocks.mainPort(context)
        val xrayConfig = configGenerator.generate(
            candidate.server, dnsList(candidate), socksPort,
            balancerDebug = BalancerDebug.enabled(context),
        )
        val cfgFile = withContext(Dispatchers.IO) {
            // The same file is overwritten on every connect.
            context.applicationContext.filesDir.resolve("xray-config-watchdog.json").apply { writeText(xrayConfig) }
        }

        // The config is written first and the wait comes after. If the user turned VPN off
        // meanwhile, nothing is connected.
        if (!awaitTeardownFinished()) {
            journalFail("$name: подключение отменено, пользователь выключил VPN")
            return null
        }

        val startedAt = System.currentTimeMillis()
        journalNote("подключаемся к $name")
        val outcome = controller.connectAndAwait(
            ServerRef(candidate.key, name, candidate.server.usesXdns),
            TunnelSpec(cfgFile.absolutePath, name, socksPort, true, candidate.server.usesXdns),
            ConnectOrigin.AUTO,
        )
        if (outcome is ConnectResult.Connected) return outcome
        // cause is null when the outcome is neither Connected nor Failed.
        val cause = (outcome as? ConnectResult.Failed)?.cause
        val seconds = System.currentTimeMillis() - startedAt
        val causeText = cause?.let { ": ${(it.message ?: it.javaClass.simpleName).take(160)}" }.orEmpty()
        journalFail("$name: туннель не поднялся за $seconds мс$causeText")
        return null
    }

    /** Ждёт (не дольше [TEARDOWN_WAIT_MS]) завершения остановки туннеля. false, если пользователь выключил VPN. */
    private suspend fun awaitTeardownFinished(): Boolean {
        if (controller.state.value is VpnState.Disconnecting) {
            // After 15 s the wait gives up and the connect goes ahead anyway. Only stopRequested
            // can cancel it.
            withTimeoutOrNull(TEARDOWN_WAIT_MS) {
                controller.state.first(TeardownFinishedPredicate())
            }
        }
        return !controller.stopRequested.value
    }

    /** Поднят ли сейчас туннель через xdns-сервер. */
    fun activeTunnelIsXdns(): Boolean {
        val conn = controller.state.value as? VpnState.Connected
        return conn?.server?.usesXdns == true
    }

    /** Есть ли балансировщик у сервера текущего туннеля, а если его нет в подписках — у последнего выбранного. */
    fun activeTunnelHasBalancer(): Boolean {
        val activeKey = (controller.state.value as? VpnState.Connected)?.server?.key
        // Unlike the other lists, this one keeps Olcrtc servers.
        val all = repository.subscriptions.flatMap { sub ->
            sub.servers.map { s -> Candidate(sub, s, serverPingKey(sub, s)) }
        }
        // The key from the live tunnel comes first, then the saved selection.
        val candidate = activeKey?.let { k -> all.find { it.key == k } }
            ?: readSelectedKey()?.let { k -> all.find { it.key == k } }
        return candidate?.server?.hasBalancer == true
    }

    /**
     * Every entry goes to both the core log, prefixed "Watchdog:", and the reconnect journal.
     */
    private fun journalNote(text: String) { CoreLogStore.append("Watchdog: $text"); ReconnectJournal.note(text) }
    private fun journalOk(text: String) { CoreLogStore.append("Watchdog: $text"); ReconnectJournal.ok(text) }
    private fun journalFail(text: String) { CoreLogStore.append("Watchdog: $text"); ReconnectJournal.fail(text) }

    /** Понятная человеку причина неудачной полной проверки (для журнала). */
    private fun failureText(result: ServerPingResult): String =
        (result.error ?: result.failure?.let { it.message ?: it.javaClass.simpleName } ?: "нет ответа").take(160)

    /**
     * Ключ текущего сервера. Из состояния — только если сервер сейчас есть в подписках,
     * иначе сохранённый выбор.
     */
    private fun activeKey(all: List<Candidate>): String? {
        val fromState = (controller.state.value as? VpnState.Connected)?.server?.key
        // A connected server missing from the subscriptions is ignored in favour of the saved
        // selection.
        if (fromState != null && all.any { it.key == fromState }) return fromState
        return readSelectedKey()
    }

    /** Запоминает выбранный сервер. */
    private fun persistSelected(key: String) {
        // apply() writes asynchronously. A read in this process right after still sees the new
        // key.
        prefs().edit().putString(KEY_LAST_SELECTED_SERVER, key).apply()
    }

    private fun readSelectedKey(): String? = prefs().getString(KEY_LAST_SELECTED_SERVER, null)

    private fun readAnchorKey(): String? = prefs().getString(KEY_ANCHOR_SERVER, null)

    private fun readReconnectPriority(): ReconnectPriority = ReconnectPriority.fromId(prefs().getString(KEY_RECONNECT_PRIORITY, null))

    private fun prefs(): SharedPreferences = context.applicationContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

    /** DNS из переопределения пользователя, иначе из подписки. */
    private fun dnsList(candidate: Candidate): List<String> {
        val override = prefs().getString(KEY_DNS_OVERRIDE, null).orEmpty()
        val source = override.ifBlank { candidate.subscription.dns }
        return source.split(",", ";", " ").map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Servers with a blank name are shown by address.
     */
    private fun displayName(candidate: Candidate): String = candidate.server.name.ifBlank { candidate.server.address }

    /**
     * Параллельный пинг кандидатов [EmergencyReconnector]: число одновременных проверок
     * ограничено [Semaphore], ответившие `(кандидат, ответ)` пишутся в канал.
     * После завершения всех проверок канал закрывается.
     */
    private class CandidatePingJob(
        private val candidates: List<Candidate>,
        private val responsive: Channel<Pair<Candidate, ServerPingResult>>,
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
                            EMERGENCY_PING_INDEX_BASE + index,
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

    companion object {
        private const val SETTINGS_PREFS = "vpn_settings"
        private const val KEY_DNS_OVERRIDE = "dns_override"
        private const val KEY_LAST_SELECTED_SERVER = "last_selected_server_key"
        private const val KEY_ANCHOR_SERVER = "anchor_server_key"
        private const val KEY_RECONNECT_PRIORITY = "reconnect_priority"

        // Индексы временных ядер для проверок в обход туннеля.
        private const val EMERGENCY_PING_INDEX_BASE = 600
        /**
         * Fixed indices, so the current-server and anchor checks never share a temporary core with
         * the sweep, which starts at 600.
         */
        private const val NETWORK_CHECK_PING_INDEX = 900
        private const val ANCHOR_PING_INDEX = 901
        private const val VERIFY_PING_INDEX = 902

        // Сколько серверов проверяется за один свип.
        private const val SWEEP_QUOTA = 6

        // Начало окна свипа; общее на весь процесс.
        private val sweepOffset = AtomicInteger(0)

        // Предел ожидания остановки прежнего туннеля перед подключением.
        private const val TEARDOWN_WAIT_MS = 15_000L

        // Попытки проверки интернета у серверов с балансировщиком и пауза между ними.
        private const val BALANCER_VERIFY_ATTEMPTS = 6
        private const val BALANCER_VERIFY_RETRY_MS = 700L
    }
}
