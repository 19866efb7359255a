package cloud.raldaza.app.vpn.state

import android.os.SystemClock

import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.RaldazaDispatchers

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * VPN-контроллер Raldaza.
 *
 * Ровно ОДИН актор (single-consumer команд) владеет реальным состоянием; UI
 * читает [state]/[events], но никогда не переключает состояние напрямую.
 *
 *  - Все команды идут через один канал, редьюсер однопоточный.
 *  - [VpnState.Connecting] держится весь handshake и сбрасывается по watchdog.
 *  - Событие транспорта несёт `epoch` команды; стейл-события отбрасываются.
 *
 * Транспорт ([transport]) запускаем/останавливаем только на [ioDispatcher].
 *
 * @param ioDispatcher где ходит транспорт (по умолчанию — [cloud.raldaza.app.vpn.RaldazaDispatchers.tunnel]).
 * @param connectTimeoutMs watchdog на один handshake.
 * @param teardownTimeoutMs watchdog на завершение teardown.
 */
internal class VpnControllerImpl(
    private val transport: VpnTransport,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = RaldazaDispatchers.tunnel,
    private val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS,
    private val teardownTimeoutMs: Long = DEFAULT_TEARDOWN_TIMEOUT_MS,
) : VpnController {

    // Consumed only by the single reducer coroutine — commands are serialized here.
    private val commands = Channel<VpnCommand>(Channel.UNLIMITED)

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    override val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * There is no replay. Events emitted while nobody collects, or once 32 are buffered, are lost.
     */
    private val _events = MutableSharedFlow<VpnEvent>(extraBufferCapacity = 32)
    override val events: SharedFlow<VpnEvent> = _events.asSharedFlow()

    // --- State touched ONLY on the reducer coroutine (single consumer) ---
    private var epoch = 0L
    private var currentRequestId = 0L
    private var watchdogJob: Job? = null
    private var transportJob: Job? = null
    // Set when the user stopped the tunnel (Disconnect or Cancel); cleared by any non-auto
    // Connect. While it is set, automatic Connects are rejected. Also exposed as [stopRequested].
    private val _stopRequested = MutableStateFlow(false)
    override val stopRequested: StateFlow<Boolean> = _stopRequested.asStateFlow()

    private var userStopped: Boolean
        get() = _stopRequested.value
        set(value) { _stopRequested.value = value }

    init {
        scope.launch {
            // reduce does not suspend, so each command is fully applied before the next is taken.
            for (command in commands) reduce(command)
        }
    }

    override fun dispatch(command: VpnCommand) {
        // On an UNLIMITED channel trySend never suspends and only fails once the channel is
        // closed. This is why transport and watchdog coroutines can call it from any dispatcher.
        commands.trySend(command)
    }

    private fun reduce(command: VpnCommand) {
        when (command) {
            is VpnCommand.Connect -> onConnect(command)
            is VpnCommand.Disconnect -> {
                // Explicit teardown intent: fence further automatic revives of this tunnel.
                userStopped = true
                beginTeardown(command.reason)
            }
            VpnCommand.Cancel -> {
                // Cancel is treated as a user stop as well.
                userStopped = true
                beginTeardown("cancel")
            }
            is VpnCommand.TransportEstablished -> onEstablished(command)
            is VpnCommand.TransportFailed -> onFailed(command)
            is VpnCommand.TransportStopped -> onStopped(command)
            is VpnCommand.WatchdogTimeout -> onWatchdog(command.epoch)
        }
    }

    private fun onConnect(command: VpnCommand.Connect) {
        if (command.origin == ConnectOrigin.AUTO) {
            // An automatic Connect is rejected — before it can bump `epoch` or cancel a
            // watchdog — after an explicit user stop or during an in-flight teardown. The
            // attempt is ended with the autoconnect sentinel so its `requestId` doesn't dangle.
            val rejectReason = when {
                // The user stop is checked first, so it is the reported reason even while a
                // teardown is running.
                userStopped -> "пользователь выключил VPN"
                _state.value is VpnState.Disconnecting -> "идёт отключение"
                else -> null
            }
            if (rejectReason != null) {
                log("Connect(auto) отклонён: $rejectReason")
                emit(VpnEvent.AttemptEnded(command.requestId, AutoConnectRejectedException(rejectReason)))
                return
            }
        } else {
            // An intentional connect clears any prior explicit stop.
            userStopped = false
        }

        // A fresh Connect supersedes anything: report the old in-flight attempt as ended
        // (inferred from the Connecting phase), start a new epoch.
        if (_state.value is VpnState.Connecting) {
            // The replaced attempt is reported under the old requestId before currentRequestId is
            // overwritten below.
            emit(
                VpnEvent.AttemptEnded(
                    requestId = currentRequestId,
                    cause = IllegalStateException("Попытка подключения заменена"),
                ),
            )
        }
        val myEpoch = ++epoch
        currentRequestId = command.requestId
        cancelWatchdog()
        _state.value = VpnState.Connecting(command.server, "Поднимаем туннель")
        log("Connect epoch=$myEpoch server=${command.server.name}")
        startWatchdog(myEpoch, connectTimeoutMs)

        val prevJob = transportJob
        transportJob = scope.launch(ioDispatcher) {
            // Supersede: wait for the previous transport run to finish before dialing anew.
            prevJob?.cancelAndJoin()
            try {
                val port = transport.start(command.spec)
                dispatch(VpnCommand.TransportEstablished(myEpoch, port))
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that a run superseded by a newer Connect or a
                // teardown ends silently instead of being reported as TransportFailed.
                throw c
            } catch (t: Throwable) {
                dispatch(VpnCommand.TransportFailed(myEpoch, t))
            }
        }
    }

    private fun onEstablished(command: VpnCommand.TransportEstablished) {
        val current = _state.value
        // Both checks are needed: teardown bumps the epoch, and the Disconnecting watchdog leaves
        // Disconnected at the same epoch.
        if (command.epoch != epoch || current !is VpnState.Connecting) return // стейл → drop
        cancelWatchdog()
        // uptimeMillis is monotonic, so the connect timestamp is unaffected by wall-clock changes.
        _state.value = VpnState.Connected(current.server, command.socksPort, SystemClock.uptimeMillis())
        emit(VpnEvent.Connected(currentRequestId, command.socksPort))
        log("Connected epoch=${command.epoch} port=${command.socksPort}")
    }

    private fun onFailed(command: VpnCommand.TransportFailed) {
        if (command.epoch != epoch) return // стейл → drop
        // Some throwables have no message, so the class name is logged instead.
        log("Transport failed epoch=${command.epoch}: ${command.cause.message ?: command.cause.javaClass.simpleName}")
        emit(VpnEvent.AttemptEnded(currentRequestId, command.cause))
        // The attempt end was already emitted above.
        beginTeardown("transport-failed", command.cause, alreadyEmitted = true)
    }

    private fun onStopped(command: VpnCommand.TransportStopped) {
        if (command.epoch != epoch) return // стейл → drop
        // A TransportStopped arriving after the teardown watchdog already declared Disconnected is
        // dropped here, so the state is not set twice.
        if (_state.value !is VpnState.Disconnecting) return
        cancelWatchdog()
        _state.value = VpnState.Disconnected
        log("Disconnected epoch=${command.epoch}")
    }

    /**
     * The single teardown executor. Every path into [VpnState.Disconnecting] funnels
     * here: epoch bump to fence the previous transport's in-flight events, cancel any live
     * watchdog, stop the transport on [ioDispatcher], and arm the teardown watchdog.
     *
     * [alreadyEmitted]: the caller has already reported the end of the in-flight attempt.
     */
    private fun beginTeardown(reason: String, attemptCause: Throwable? = null, alreadyEmitted: Boolean = false) {
        when (_state.value) {
            is VpnState.Disconnecting -> return // already tearing down (idempotent)
            is VpnState.Disconnected -> return // nothing to tear down
            is VpnState.Connecting -> {
                // In-flight (not yet Connected) attempt ends.
                if (!alreadyEmitted) {
                    emit(VpnEvent.AttemptEnded(currentRequestId, attemptCause))
                }
            }
            is VpnState.Connected -> Unit
        }
        // Example: Connect ran at epoch 3, and teardown moves to epoch 4. A late Established(3) or
        // Failed(3) from the old run is then dropped, and only Stopped(4) is accepted.
        val myEpoch = epoch + 1   // fence the superseded transport's Established/Failed/Stopped
        epoch = myEpoch
        val prevTransport = transportJob
        cancelWatchdog()          // exactly one live watchdog at any time
        _state.value = VpnState.Disconnecting
        log("Teardown epoch=$myEpoch reason=$reason")
        startWatchdog(myEpoch, teardownTimeoutMs)
        transportJob = scope.launch(ioDispatcher) {
            // The stop waits for the previous transport run to finish cancelling, so stop never
            // races an in-flight start.
            prevTransport?.cancelAndJoin()
            // A failing stop still ends in TransportStopped.
            runCatching { transport.stop() }
            dispatch(VpnCommand.TransportStopped(myEpoch))
        }
    }

    private fun onWatchdog(timedOutEpoch: Long) {
        // Every new Connect and every teardown bumps the epoch, so a timer armed before either of
        // them no longer matches.
        if (timedOutEpoch != epoch) {
            return // таймер протух — событие уже обработано
        }
        // A timeout still queued in the channel can carry the current epoch after Established
        // cancelled its timer. The Connected branch drops it.
        when (_state.value) {
            is VpnState.Connecting -> {
                // Handshake повис: завершаем попытку как таймаут и идём в teardown новой эпохой —
                // поздний транспортный исход старого коннекта осядет как стейл.
                log("Watchdog: connect timed out, forcing teardown")
                emit(VpnEvent.AttemptEnded(currentRequestId, ConnectTimeoutException()))
                beginTeardown("connect-watchdog", ConnectTimeoutException(), alreadyEmitted = true)
            }
            is VpnState.Disconnecting -> {
                // Teardown завис: транспортный джоб отменяем и переходим в Disconnected.
                log("Watchdog: teardown timed out, declaring Disconnected")
                // This clears the handle of the timer that just fired, leaving no live watchdog in
                // Disconnected.
                cancelWatchdog()
                transportJob?.cancel()
                _state.value = VpnState.Disconnected
            }
            is VpnState.Connected, is VpnState.Disconnected -> Unit // стейл → drop
        }
    }

    private fun startWatchdog(forEpoch: Long, timeoutMs: Long) {
        // At most one timer is armed, and arming a new one cancels the old one.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            delay(timeoutMs)
            dispatch(VpnCommand.WatchdogTimeout(forEpoch))
        }
    }

    private fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun emit(event: VpnEvent) {
        // Non-suspending: the event is dropped if the buffer is full.
        _events.tryEmit(event)
    }

    private fun log(msg: String) = CoreLogStore.append("VpnSM: $msg")

    companion object {
        // A handshake gets 20 s before it is forced into teardown, and that teardown gets another
        // 12 s.
        const val DEFAULT_CONNECT_TIMEOUT_MS = 20_000L
        const val DEFAULT_TEARDOWN_TIMEOUT_MS = 12_000L
    }
}
