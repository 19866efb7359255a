package cloud.raldaza.app.vpn.state

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * Shared by both helpers, so awaited and detached Connects never reuse an id in this process. The
 * first id is 1.
 */
private val requestIds = AtomicLong(0L)

/**
 * Suspending "connect and await result" helper. Subscribes to the
 * controller's event stream BEFORE dispatching, so the awaiter does not
 * miss the terminal event (`Connected` or `AttemptEnded`) that this
 * Connect triggers. Returns [ConnectResult] with the SOCKS port in the
 * success case and the failure cause otherwise.
 *
 * The request id ties the awaited event to this Connect.
 */
suspend fun VpnController.connectAndAwait(
    server: ServerRef,
    spec: TunnelSpec,
    origin: ConnectOrigin = ConnectOrigin.USER,
): ConnectResult = coroutineScope {
    val reqId = requestIds.incrementAndGet()
    // UNDISPATCHED runs the block until it suspends inside first, so collection is active before
    // the dispatch below can trigger the terminal event.
    val deferred = async(start = CoroutineStart.UNDISPATCHED) {
        events.first { evt -> evt.requestId == reqId }
    }
    dispatch(VpnCommand.Connect(reqId, server, spec, origin))
    // If the Connect is not accepted, no event with reqId arrives and this suspends until the
    // caller is cancelled.
    when (val evt = deferred.await()) {
        is VpnEvent.Connected -> ConnectResult.Connected(evt.socksPort)
        is VpnEvent.AttemptEnded -> ConnectResult.Failed(evt.cause)
    }
}

/**
 * Fire-and-forget Connect helper. Returns immediately after dispatching
 * the command — does NOT subscribe to the events flow.
 */
fun VpnController.connectDetached(
    server: ServerRef,
    spec: TunnelSpec,
    origin: ConnectOrigin = ConnectOrigin.USER,
) {
    dispatch(
        VpnCommand.Connect(
            requestId = requestIds.incrementAndGet(),
            server = server,
            spec = spec,
            origin = origin,
        ),
    )
}
