package cloud.raldaza.app.vpn.watchdog

/**
 * Returns exactly what restart reports for where, with no extra check.
 */
private suspend fun restartAndCheck(restart: suspend (String) -> Boolean, where: String): Boolean = restart(where)
