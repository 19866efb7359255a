package cloud.raldaza.app.ui.screen

import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.SpeedUnit

/**
 * Value snapshot of the settings screen state.
 */
data class SettingsState(
    val autoPingOnStart: Boolean,
    val resolveExitOnPing: Boolean,
    val checkUrl: String,
    val dnsOverride: String,
    val mixSystemDnsIntoXdns: Boolean,
    val developerModeEnabled: Boolean,
    val speedUnit: SpeedUnit,
    val showTrafficGraph: Boolean,
    val reconnectPriority: ReconnectPriority,
    val phase: HomePhase,
    val sessionStartedAtRealtime: Long?,
)
