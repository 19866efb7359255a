package cloud.raldaza.app.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnTransport
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Real [VpnTransport]: starts the VPN service and suspends until it reports
 * Established (SOCKS port) or Failed (cause) for this attempt.
 */
class ServiceVpnTransport(context: Context) : VpnTransport {

    private val appContext = context.applicationContext

    /**
     * Suspends until the service reports Established or Failed for this attempt's id, or Stopped,
     * and returns the SOCKS port from Established. Failed and Stopped become a
     * VpnTransportException.
     */
    override suspend fun start(spec: TunnelSpec): Int = coroutineScope {
        // Ids come from a counter shared by all instances and only grow, so events tagged with an
        // earlier attempt's id never match this one.
        val attemptId = attemptIds.incrementAndGet()
        // Subscribe before startForegroundService so the outcome event can't be missed.
        val outcome = async(start = CoroutineStart.UNDISPATCHED) {
            VpnServiceBridge.events.first { event ->
                (event is ServiceEvent.Established && event.attemptId == attemptId) ||
                    (event is ServiceEvent.Failed && event.attemptId == attemptId) ||
                    event is ServiceEvent.Stopped
            }
        }
        val intent = Intent(appContext, RaldazaVpnService::class.java)
            .setAction("cloud.raldaza.app.vpn.CONNECT")
            .putExtra("config_path",
                VpnSessionStore(appContext).configPathForStart(spec))
            .putExtra("server_name", spec.serverName)
            .putExtra("socks_port", spec.socksPort)
            .putExtra("from_controller", true)
            .putExtra("attempt_id", attemptId)
            .putExtra("restart_tun2socks", spec.restartTun2socks)
            .putExtra("uses_xdns", spec.usesXdns)
        ContextCompat.startForegroundService(appContext, intent)
        when (val event = outcome.await()) {
            is ServiceEvent.Established -> event.socksPort
            is ServiceEvent.Failed -> throw VpnTransportException(event.reason)
            ServiceEvent.Stopped -> throw VpnTransportException("Service stopped before tunnel was ready")
        }
    }

    override suspend fun stop() {
        try {
            // Wait at most STOP_TIMEOUT_MS for the service to report Stopped.
            withTimeoutOrNull(STOP_TIMEOUT_MS) {
                // UNDISPATCHED subscribes to events before DISCONNECT is sent, so a quick Stopped
                // is not missed.
                val stopped = async(start = CoroutineStart.UNDISPATCHED) {
                    VpnServiceBridge.events.first { it is ServiceEvent.Stopped }
                }
                // If sending DISCONNECT throws, the error is dropped and the wait for Stopped goes
                // on until the timeout.
                runCatching {
                    appContext.startService(
                        Intent(appContext, RaldazaVpnService::class.java)
                            .setAction("cloud.raldaza.app.vpn.DISCONNECT")
                            .putExtra("from_controller", true),
                    )
                }
                // When the timeout ends first, withTimeoutOrNull returns null and stop returns
                // without error.
                stopped.await()
            }
        } catch (e: CancellationException) {
            throw e // never swallow structured cancellation
        } catch (e: Throwable) {
            // Any other error is only logged, so stop never throws anything except cancellation.
            CoreLogStore.append("transport.stop ignored error: ${e.message ?: e::class.java.simpleName}")
        }
    }

    companion object {
        private val attemptIds = AtomicLong(0)

        // Upper bound on waiting for the service to report Stopped.
        private const val STOP_TIMEOUT_MS = 10_000L
    }
}
