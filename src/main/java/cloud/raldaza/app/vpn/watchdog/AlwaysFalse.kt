package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает false. */
private suspend fun alwaysFalse(): Boolean = false
