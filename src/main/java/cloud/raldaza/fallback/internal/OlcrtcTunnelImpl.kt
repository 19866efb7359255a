/*
 * Exposes the tunnel API by forwarding every call and state read to one OlcrtcRuntime built at
 * construction. That runtime writes into the same RelayLog whose flow backs logs, so log lines
 * from start, stop and check all show up there.
 */
package cloud.raldaza.fallback.internal

import android.content.Context
import android.net.VpnService

import cloud.raldaza.fallback.api.OlcrtcConfig
import cloud.raldaza.fallback.api.OlcrtcLink
import cloud.raldaza.fallback.api.OlcrtcTunnel
import cloud.raldaza.fallback.api.SocksEndpoint
import cloud.raldaza.fallback.api.TunnelState
import cloud.raldaza.fallback.runtime.OlcrtcRuntime
import cloud.raldaza.fallback.runtime.RelayLog

import kotlinx.coroutines.flow.StateFlow

/**
 * Facade implementation of [OlcrtcTunnel]; delegates to [OlcrtcRuntime].
 */
internal class OlcrtcTunnelImpl(
    @Suppress("unused") private val context: Context,
    vpnService: VpnService?,
    config: OlcrtcConfig,
) : OlcrtcTunnel {

    /**
     * Declared before runtime because property initializers run in order and the runtime is handed
     * this log.
     */
    private val log = RelayLog()
    private val runtime = OlcrtcRuntime(vpnService, config, log)

    /**
     * A getter, not a stored copy, so each read returns the runtime's own flow.
     */
    override val state: StateFlow<TunnelState> get() = runtime.state

    override val logs: StateFlow<List<String>> get() = log.flow

    override suspend fun start(link: OlcrtcLink): Result<SocksEndpoint> = runtime.start(link)

    override suspend fun stop() = runtime.stop()

    override suspend fun check(link: OlcrtcLink, timeoutMs: Long): Result<Long> =
        runtime.check(link, timeoutMs)
}
