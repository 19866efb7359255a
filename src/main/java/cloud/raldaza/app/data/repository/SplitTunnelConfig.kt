/*
 * Pairs a split-tunnel mode with package names; defaults to BYPASS_SELECTED, empty set.
 */
package cloud.raldaza.app.data.repository

data class SplitTunnelConfig(
    val mode: SplitTunnelMode = SplitTunnelMode.BYPASS_SELECTED,
    val selectedPackages: Set<String> = emptySet(),
)
