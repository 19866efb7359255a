/*
 * Two modes that decide how SplitTunnelConfig applies its selected packages.
 */
package cloud.raldaza.app.data.repository

enum class SplitTunnelMode {
    BYPASS_SELECTED,
    ONLY_SELECTED,
}
