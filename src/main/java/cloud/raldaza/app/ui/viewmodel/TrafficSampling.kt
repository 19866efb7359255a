package cloud.raldaza.app.ui.viewmodel

/**
 * Combines the three traffic sampling predicates into a single Boolean:
 * sampling happens only when all three are true.
 */
internal fun combineSamplingFlags(
    vpnActive: Boolean,
    screenInteractive: Boolean,
    appInForeground: Boolean,
): Boolean = vpnActive && screenInteractive && appInForeground
