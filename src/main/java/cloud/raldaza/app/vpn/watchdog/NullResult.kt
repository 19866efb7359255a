package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает null. */
internal suspend fun nullResult(): Nothing? = null
