/*
 * Immutable state for a bypass form: editable connection fields plus parse-error and SOCKS probe
 * feedback, changed through copy().
 */
package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcTransport

/**
 * vp8Fps and vp8BatchSize are held as strings, defaulting to "60" and "64".
 */
data class BypassUiState(
    val rawUri: String = "",
    val carrier: OlcrtcCarrier = OlcrtcCarrier.WBSTREAM,
    val transport: OlcrtcTransport = OlcrtcTransport.DATACHANNEL,
    val roomId: String = "",
    val clientId: String = "android-mvp",
    val keyHex: String = "",
    val vp8Fps: String = "60",
    val vp8BatchSize: String = "64",
    val parseError: String? = null,
    val socksProbeResult: String? = null,
    val socksProbeRunning: Boolean = false,
    val chainThroughVpn: Boolean = false
)
