package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает true. */
private suspend fun alwaysTrue(): Boolean = true
