package cloud.raldaza.app.ui.viewmodel

/**
 * Combina os três predicados de amostragem de tráfego num Bool único:
 * a amostragem só ocorre quando os três são verdadeiros.
 */
internal fun combineSamplingFlags(
    vpnActive: Boolean,
    screenInteractive: Boolean,
    appInForeground: Boolean,
): Boolean = vpnActive && screenInteractive && appInForeground
