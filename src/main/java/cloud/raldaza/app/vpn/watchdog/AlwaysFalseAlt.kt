package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает false. */
private suspend fun alwaysFalseAlt(): Boolean = false
