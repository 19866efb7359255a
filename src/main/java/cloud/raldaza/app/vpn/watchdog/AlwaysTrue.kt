package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает true. */
internal suspend fun alwaysTrue(): Boolean = true
