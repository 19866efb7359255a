/*
 * Reads byte counters from the native tunnel's stats array into a Snapshot; any failure yields
 * null instead of throwing.
 */
package cloud.raldaza.app.vpn

import hev.sockstun.TProxyService

/**
 * Снимок статистики TUN (hev-socks5-tunnel): даунлинк/аплинк в байтах.
 * Из массива [TProxyService.stats] берутся [1] — аплинк и [3] — даунлинк.
 * null — если статистики нет, в массиве меньше 4 элементов или вызов упал.
 */
object TunnelStats {
    data class Snapshot(val downloadBytes: Long, val uploadBytes: Long)

    /**
     * Example: stats [0, 500, 0, 9000] gives download 9000 and upload 500; an array of size 3
     * gives null.
     */
    fun snapshot(): Snapshot? = runCatching {
        TProxyService.stats()
            ?.takeIf { it.size >= 4 }
            ?.let { Snapshot(downloadBytes = it[3], uploadBytes = it[1]) }
    }.getOrNull()
}
