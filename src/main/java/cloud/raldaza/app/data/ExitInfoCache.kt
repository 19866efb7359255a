package cloud.raldaza.app.data

import cloud.raldaza.app.vpn.ExitInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide cache of exit-point details per server key.
 *
 * Entries without both country code and location are not stored.
 */
object ExitInfoCache {

    private val _entries = MutableStateFlow<Map<String, ExitInfo>>(emptyMap())
    val entries: StateFlow<Map<String, ExitInfo>> = _entries

    fun put(serverKey: String, info: ExitInfo) {
        // An entry is dropped only when both fields are null; either one alone is enough to store
        // it.
        if (info.countryCode == null && info.location == null) return
        // A new map is assigned so the StateFlow emits. An existing key is overwritten.
        _entries.value = _entries.value + (serverKey to info)
    }
}
