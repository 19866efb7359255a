package cloud.raldaza.app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-exemption + Data-Saver detection and the intents that fix them.
 *
 * Without "ignore battery optimizations", Android Doze throttles a backgrounded VPN (delayed alarms, killed
 * sockets) and can stall or drop the tunnel when the screen is off. The system allows
 * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for apps that genuinely need background continuity, such as a
 * VPN client.
 */
object BackgroundGuard {

    /**
     * All three flags live in this one preferences file, so they persist across restarts until app
     * data is cleared.
     */
    private const val SETTINGS_PREFS = "vpn_settings"
    private const val KEY_BATTERY_PROMPT_SHOWN = "battery_prompt_shown"
    private const val KEY_GUARD_DISMISSED = "background_guard_dismissed"

    /** True when Doze will not throttle this app. When no PowerManager is available the app is treated as
     *  exempt, so the user is not pinned in a permanent warning state. */
    fun isBatteryExempt(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) ?: true

    /** True when the user has Data Saver in *restricted* mode — background data is blocked outright. */
    fun isDataSaverRestricted(context: Context): Boolean {
        // With no ConnectivityManager the app counts as unrestricted, so the warning cannot get
        // stuck on.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // A failed read also counts as unrestricted. Only ENABLED is treated as blocked; the
        // whitelisted status returns false.
        return runCatching {
            cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        }.getOrDefault(false)
    }

    /** True when either guard step is unmet. */
    fun needsAttention(context: Context): Boolean =
        !isBatteryExempt(context) || isDataSaverRestricted(context)

    /** The system dialog that adds us to the battery whitelist. */
    fun batteryExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

    /** The Data-Saver "allow unrestricted" screen scoped to this app. */
    fun dataSaverSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /** Plain app details page. */
    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /** Opens the battery dialog only once, and only while the app is not yet exempt.
     *  Returns true if it launched. Later calls never auto-open (avoid nagging). */
    fun maybePromptBatteryOnce(context: Context): Boolean {
        // Checked before reading the flag, so an already-exempt app never uses up its single
        // prompt.
        if (isBatteryExempt(context)) return false
        val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_PROMPT_SHOWN, false)) return false
        // The flag is saved before launching, so a failed startActivity still counts as shown and
        // is never retried automatically.
        prefs.edit().putBoolean(KEY_BATTERY_PROMPT_SHOWN, true).apply()
        // startActivity can throw when no activity handles the intent; that case returns false.
        return runCatching { context.startActivity(batteryExemptionIntent(context)) }.isSuccess
    }

    /** Whether the user has dismissed the background guard. */
    fun isDismissed(context: Context): Boolean =
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_GUARD_DISMISSED, false)

    /**
     * One-way: nothing here clears the flag again.
     */
    fun setDismissed(context: Context) {
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_GUARD_DISMISSED, true).apply()
    }
}
