package cloud.raldaza.app.vpn

/**
 * Результат получения информации о выходе VPN.
 */
data class ExitInfo(val countryCode: String?, val location: String?)
