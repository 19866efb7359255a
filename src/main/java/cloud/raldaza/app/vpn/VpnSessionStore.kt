/*
 * Stores the active tunnel's settings in private shared preferences and rebuilds a spec from them,
 * wiping the record if its config file no longer exists. Records that lack the inbound flag come
 * back marked legacy. For those, configPathForStart looks for exactly one raw imported server
 * whose outbounds and DNS match the saved config, lets the generator adjust the saved inbound from
 * it, and writes the result atomically to a fixed file. A session exists only after save and
 * before clear.
 */
package cloud.raldaza.app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import cloud.raldaza.app.data.repository.SubscriptionRepository
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.state.TunnelSpec
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Persists the last activated tunnel so the session can be resumed later. */
class VpnSessionStore(private val context: Context) {

    /**
     * Opened through the application context, so the store keeps no reference to a shorter-lived
     * context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(spec: TunnelSpec) {
        // Every save sets the inbound flag to true, so only records without that flag restore as
        // legacy; apply writes in the background.
        prefs.edit()
            .putBoolean(KEY_PROFILE_INBOUND, true)
            .putString(KEY_CONFIG_PATH, spec.configPath)
            .putString(KEY_SERVER_NAME, spec.serverName)
            .putInt(KEY_SOCKS_PORT, spec.socksPort)
            .putBoolean(KEY_USES_XDNS, spec.usesXdns)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun restore(): TunnelSpec? {
        // With no stored path there is no session, whatever the other keys hold.
        val configPath = prefs.getString(KEY_CONFIG_PATH, null) ?: return null
        // A vanished file makes the record useless, so it is wiped and later calls return null
        // without checking again.
        if (!File(configPath).exists()) {
            CoreLogStore.append("Saved VPN session config gone ($configPath) — clearing")
            clear()
            return null
        }
        return TunnelSpec(
            configPath = configPath,
            serverName = prefs.getString(KEY_SERVER_NAME, "") ?: "",
            socksPort = prefs.getInt(KEY_SOCKS_PORT, TunnelSpec.DEFAULT_SOCKS_PORT),
            usesXdns = prefs.getBoolean(KEY_USES_XDNS, false),
            legacySavedConfig = !prefs.getBoolean(KEY_PROFILE_INBOUND, false),
        )
    }

    /**
     * Goes through restore, so it can also clear a stale record.
     */
    fun hasResumableSession(): Boolean = restore() != null

    @Throws(IOException::class, JSONException::class)
    fun configPathForStart(spec: TunnelSpec): String {
        // Non-legacy specs always start from their saved path unchanged.
        if (!spec.legacySavedConfig) return spec.configPath

        val config = JSONObject(File(spec.configPath).readText())
        // Only the first inbound is checked; without one, or if its tag is not socks-in, the saved
        // file is used as is.
        val savedInbound = config.optJSONArray("inbounds")?.optJSONObject(0)
            ?: return spec.configPath
        if (savedInbound.optString("tag") != "socks-in") {
            return spec.configPath
        }

        // Legacy configs are only restored when exactly one raw import with the same name,
        // outbounds and DNS can be identified unambiguously.
        val exactNameMatches = SubscriptionRepository(context)
            .subscriptions
            .flatMap { it.servers }
            .filter { it.isRawConfig && it.name == spec.serverName }
        // Matching compares serialized text; if both sides lack outbounds, each gives "null" and
        // they count as equal. Candidates with identical inbounds collapse to one, and zero or
        // several distinct ones fall back to the saved path.
        val rebuildable = exactNameMatches.mapNotNull { server ->
            JSONObject(server.rawXrayConfig).takeIf {
                it.optJSONArray("outbounds").toString() ==
                    config.optJSONArray("outbounds").toString() &&
                    it.optJSONObject("dns").toString() ==
                    config.optJSONObject("dns").toString()
            }
        }
            .distinctBy { it.optJSONArray("inbounds").toString() }
            .singleOrNull()
            ?: return spec.configPath
        // The saved config is what gets written, and savedInbound is a child of it, so any change
        // the generator makes there is included.
        XrayConfigGenerator().preserveClientRoute(rebuildable, savedInbound)
        return writeRestoredConfig(config)
    }

    /**
     * Each call overwrites the same file in filesDir and returns its absolute path.
     */
    private fun writeRestoredConfig(config: JSONObject): String {
        val restored = AtomicFile(File(context.filesDir, "xray-restored-profile.json"))
        val output = restored.startWrite()
        try {
            output.write(config.toString().toByteArray(Charsets.UTF_8))
            restored.finishWrite(output)
        } catch (failure: Exception) {
            restored.failWrite(output)
            throw failure
        }
        return restored.baseFile.absolutePath
    }

    companion object {
        private const val PREFS_NAME = "vpn_service_state"
        private const val KEY_CONFIG_PATH = "config_path"
        private const val KEY_PROFILE_INBOUND = "profile_inbound_preserved"
        private const val KEY_SERVER_NAME = "server_name"
        private const val KEY_SOCKS_PORT = "socks_port"
        private const val KEY_USES_XDNS = "uses_xdns"
    }
}
