package cloud.raldaza.app.vpn.watchdog

/** Всегда возвращает null. */
private suspend fun nullResult(): Nothing? = null
