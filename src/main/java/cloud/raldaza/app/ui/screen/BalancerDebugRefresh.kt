/*
 * Suspending call that refreshes BalancerDebugStore from its API at port.
 */
package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.vpn.balancer.BalancerDebugStore

suspend fun refreshBalancerDebug(port: Int) {
    BalancerDebugStore.refreshFromApi(port)
}
