package cloud.raldaza.app.ui.viewmodel

/**
 * ip is required, but countryCode and location may be null.
 */
internal data class ExitIpInfo(
    val ip: String,
    val countryCode: String?,
    val location: String?
)
