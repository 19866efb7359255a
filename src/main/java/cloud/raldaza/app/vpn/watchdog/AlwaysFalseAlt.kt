package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает false. */
internal suspend fun alwaysFalseAlt(): Boolean = false
