/*
 * Adapts the service's onXrayDied to an (Int?) -> Unit callback, forwarding the exit code
 * unchanged, null included.
 */
package cloud.raldaza.app.vpn

/** Передаёт код завершения Xray в [RaldazaVpnService.onXrayDied]. */
internal class XrayDiedHandler(
    private val receiver: RaldazaVpnService,
) : (Int?) -> Unit {
    override fun invoke(code: Int?) = receiver.onXrayDied(code)
}
