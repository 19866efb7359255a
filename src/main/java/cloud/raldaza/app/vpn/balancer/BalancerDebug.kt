/*
 * Stores two balancer debug switches in the private "vpn_settings" preferences file, both off by
 * default; setEnabled also copies its value into BalancerDebugStore.isEnabled.
 */
package cloud.raldaza.app.vpn.balancer

import android.content.Context
import android.content.SharedPreferences

object BalancerDebug {
    private const val SETTINGS_PREFS = "vpn_settings"
    const val KEY_ENABLED = "balancer_debug_enabled"
    const val KEY_NOTIFY_ON_SWITCH = "balancer_debug_notify_switch"

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
        // apply() saves asynchronously, but this in-memory flag changes at once; setNotifyOnSwitch
        // updates no such copy.
        BalancerDebugStore.isEnabled = value
    }

    fun notifyOnSwitch(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFY_ON_SWITCH, false)

    fun setNotifyOnSwitch(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFY_ON_SWITCH, value).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
}
