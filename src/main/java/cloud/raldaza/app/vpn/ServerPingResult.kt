package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.ServerConfig

/**
 * latencyMs has no default, so every result must state it, even as null beside an error.
 */
data class ServerPingResult(
    val server: ServerConfig,
    val latencyMs: Long?,
    val jitterMs: Long? = null,
    val error: String? = null,
    /** Country code of the exit, if known. */
    val exitCountryCode: String? = null,
    /** Exit location label, if known. */
    val exitLocation: String? = null,
    /** Raw failure cause, if any, kept alongside the [error] message. */
    val failure: Throwable? = null
)
