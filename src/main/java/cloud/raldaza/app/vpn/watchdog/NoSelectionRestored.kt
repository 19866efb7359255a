package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает false. */
internal suspend fun noSelectionRestored(): Boolean = false
