/*
 * STAND-IN for the device's hev-socks5-tunnel JNI library (libhev-socks5-tunnel.so, class
 * hev.sockstun.TProxyService). The real one reads IP packets from the TUN descriptor and forwards
 * them through the local SOCKS5 port; that needs an Android kernel TUN device and the native
 * library, which this machine does not have. This stand-in only keeps the start/stop state and
 * reports zero counters, so the app's own code (HevTun2Socks, TunnelStats) runs unchanged.
 */
package hev.sockstun

object TProxyService {
    @Volatile private var running = false

    fun start(configPath: String, fd: Int) {
        check(java.io.File(configPath).isFile) { "hev config missing: $configPath" }
        running = true
    }

    fun stop() {
        running = false
    }

    /** [tx packets, tx bytes, rx packets, rx bytes]; null when no loop is running. */
    fun stats(): LongArray? = if (running) LongArray(4) else null
}
