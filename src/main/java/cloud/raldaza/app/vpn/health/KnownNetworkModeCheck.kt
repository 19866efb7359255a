/*
 * Returns true for any network mode other than NetworkMode.UNKNOWN.
 */
package cloud.raldaza.app.vpn.health

import cloud.raldaza.app.vpn.net.NetworkMode

internal class KnownNetworkModeCheck {
    suspend operator fun invoke(mode: NetworkMode): Boolean {
        return (mode != NetworkMode.UNKNOWN)
    }
}
