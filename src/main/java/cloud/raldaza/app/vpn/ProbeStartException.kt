package cloud.raldaza.app.vpn

/**
 * Сбой попытки запустить probe.
 */
class ProbeStartException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
