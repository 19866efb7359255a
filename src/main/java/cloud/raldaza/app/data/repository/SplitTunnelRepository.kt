/*
 * Keeps the user's split-tunnel choices in private SharedPreferences and turns them into the
 * config the tunnel uses. getSettings reads the stored mode, manual packages, enabled set ids and
 * the custom sets, which are held as a JSON string. saveSettings writes all four fields back in
 * one edit, and parseCustomSets reads the same short JSON keys that serializeCustomSets writes.
 * getConfig normally builds the config from the saved settings. A process-wide flag in the
 * companion object can override that and make getConfig return FULL_TUNNEL for every instance.
 */
package cloud.raldaza.app.data.repository

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UnusedPrivateMember", "UnusedPrivateProperty")
class SplitTunnelRepository(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Returns [FULL_TUNNEL] while full tunnel is forced, otherwise the
     * configuration derived from the saved settings.
     */
    fun getConfig(): SplitTunnelConfig {
        // The flag is checked first, so while it is set the preferences are not read at all.
        if (forceFullTunnel) return FULL_TUNNEL
        return getSettings().effectiveConfig()
    }

    fun getSettings(): SplitTunnelSettings {
        // A missing or unknown stored name makes valueOf throw, and runCatching then falls back to
        // BYPASS_SELECTED. For example, a stored "FOO" or a null read as "" both yield
        // BYPASS_SELECTED.
        val mode = runCatching {
            SplitTunnelMode.valueOf(
                preferences.getString(KEY_MODE, SplitTunnelMode.BYPASS_SELECTED.name).orEmpty(),
            )
        }.getOrDefault(SplitTunnelMode.BYPASS_SELECTED)
        return SplitTunnelSettings(
            mode = mode,
            manualPackages = preferences.getStringSet(KEY_SELECTED_PACKAGES, emptySet()).orEmpty(),
            enabledSetIds = preferences.getStringSet(KEY_ENABLED_SETS, emptySet()).orEmpty(),
            customSets = parseCustomSets(preferences.getString(KEY_CUSTOM_SETS, null)),
        )
    }

    fun saveSettings(settings: SplitTunnelSettings) {
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a getSettings call right after this sees the new values.
        preferences.edit()
            .putString(KEY_MODE, settings.mode.name)
            .putStringSet(KEY_SELECTED_PACKAGES, settings.manualPackages)
            .putStringSet(KEY_ENABLED_SETS, settings.enabledSetIds)
            .putString(KEY_CUSTOM_SETS, serializeCustomSets(settings.customSets))
            .apply()
    }

    /** Восстановление кастомных наборов из JSON. Толерантен к повреждённым записям. */
    private fun parseCustomSets(raw: String?): List<AppRuleSet> {
        // A null, empty or whitespace-only value gives no custom sets.
        if (raw.isNullOrBlank()) return emptyList()
        // Any exception, such as malformed JSON or an element that is not an object, throws away
        // every set, not just the bad one. A set with a blank or missing id is skipped.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val appsArray = obj.optJSONArray("apps") ?: JSONArray()
                    val apps = buildList {
                        for (j in 0 until appsArray.length()) {
                            val a = appsArray.getJSONObject(j)
                            // An app entry without a package is dropped. Its label defaults to the
                            // package name, so {"p":"a.b"} becomes RuleApp("a.b", "a.b").
                            val pkg = a.optString("p").takeIf { it.isNotBlank() } ?: continue
                            add(RuleApp(pkg, a.optString("l", pkg)))
                        }
                    }
                    add(
                        AppRuleSet(
                            id = id,
                            name = obj.optString("name").ifBlank { "Мой набор" },
                            apps = apps,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun serializeCustomSets(sets: List<AppRuleSet>): String {
        // This uses the same keys "id", "name", "apps", "p" and "l" that parseCustomSets reads.
        val array = JSONArray()
        sets.forEach { set ->
            val appsArray = JSONArray()
            set.apps.forEach { a ->
                appsArray.put(JSONObject().put("p", a.packageName).put("l", a.label))
            }
            array.put(JSONObject().put("id", set.id).put("name", set.name).put("apps", appsArray))
        }
        return array.toString()
    }

    companion object {
        private const val PREFS_NAME = "split_tunnel"
        private const val KEY_MODE = "mode"
        private const val KEY_SELECTED_PACKAGES = "selected_packages"
        private const val KEY_ENABLED_SETS = "enabled_rule_sets"
        private const val KEY_CUSTOM_SETS = "custom_rule_sets"

        /** Stable configuration with no per-package exclusions. */
        val FULL_TUNNEL = SplitTunnelConfig(
            mode = SplitTunnelMode.BYPASS_SELECTED,
            selectedPackages = emptySet(),
        )

        /** When set, [getConfig] returns [FULL_TUNNEL] regardless of the saved settings. */
        @Volatile
        private var forceFullTunnel: Boolean = false

        /** Returns true if the value actually changed. */
        fun setForceFullTunnel(value: Boolean): Boolean {
            val old = forceFullTunnel
            forceFullTunnel = value
            // Setting the same value twice returns false the second time.
            return old != value
        }

        fun getForceFullTunnel(): Boolean = forceFullTunnel
    }
}
