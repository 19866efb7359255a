/*
 * Keeps an app-wide switch in the private vpn_settings preferences; while it is on, servers
 * returns the DNS servers reported by NetworkMonitor, and an empty list otherwise. A missing key
 * reads as enabled.
 */
package cloud.raldaza.app.vpn.net

import android.content.Context
import android.content.SharedPreferences

object SystemDnsMix {
    private const val SETTINGS_PREFS = "vpn_settings"
    const val KEY_MIX_SYSTEM_DNS = "xdns_mix_system_dns"
    const val DEFAULT_ENABLED = true

    fun servers(context: Context): List<String> =
        if (enabled(context)) NetworkMonitor.systemDnsServers() else emptyList()

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MIX_SYSTEM_DNS, DEFAULT_ENABLED)

    fun setEnabled(
        context: Context,
        value: Boolean,
    ) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putBoolean(KEY_MIX_SYSTEM_DNS, value).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
}
