package cloud.raldaza.fallback.api

import android.content.Context
import android.net.VpnService

import cloud.raldaza.fallback.internal.OlcrtcTunnelImpl

/**
 * Фабрика для создания [OlcrtcTunnel]. Принимает контекст приложения + опциональный
 * [VpnService] + опциональную [OlcrtcConfig].
 *
 * Каждый вызов [create] возвращает новый инстанс.
 */
object OlcrtcTunnelFactory {
    /**
     * Passes context.applicationContext, not the caller's context; every call constructs a
     * separate OlcrtcTunnelImpl.
     */
    fun create(
        context: Context,
        vpnService: VpnService? = null,
        config: OlcrtcConfig = OlcrtcConfig(),
    ): OlcrtcTunnel = OlcrtcTunnelImpl(
        context.applicationContext,
        vpnService,
        config,
    )
}
