package cloud.raldaza.app.ui.viewmodel

/**
 * Private to this file; ip is required, but countryCode and location may be null.
 */
private data class ExitIpInfo(
    val ip: String,
    val countryCode: String?,
    val location: String?
)
