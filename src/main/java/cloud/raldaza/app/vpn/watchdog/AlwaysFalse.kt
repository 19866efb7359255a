package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает false. */
internal suspend fun alwaysFalse(): Boolean = false
