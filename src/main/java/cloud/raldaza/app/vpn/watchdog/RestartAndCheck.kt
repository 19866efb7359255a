/*
 * Calls restart with where and returns its result unchanged.
 */
package cloud.raldaza.app.vpn.watchdog

internal suspend fun restartAndCheck(restart: suspend (String) -> Boolean, where: String): Boolean = restart(where)
