package cloud.raldaza.app.data

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent device identifier (HWID) for subscription fetches.
 *
 * Generated once and stored in SharedPreferences; sent in the `x-hwid` header
 * together with the device OS, OS version and model.
 */
object DeviceIdentity {

    private const val PREFS_NAME = "device_identity"
    private const val KEY_HWID = "hwid"

    // `x-device-os` header value.
    const val DEVICE_OS = "Android"

    /**
     * Volatile so a context set by init() on one thread is seen by readers on others.
     */
    @Volatile
    private var appContext: Context? = null

    private val _hwid = MutableStateFlow("")

    /** Reactive HWID value. */
    val hwid: StateFlow<String> = _hwid.asStateFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        _hwid.value = loadOrCreate()
    }

    /** Current identity, falling back to a freshly loaded/generated value. */
    fun current(): String {
        val cached = _hwid.value
        if (cached.isNotBlank()) return cached
        return loadOrCreate().also { _hwid.value = it }
    }

    /** Persists a user-supplied HWID. Returns false if the value is rejected. */
    fun set(value: String): Boolean {
        val trimmed = value.trim()
        if (!isValid(trimmed)) return false
        store(trimmed)
        return true
    }

    /** Generates a new random HWID, persists it, and returns it. */
    fun regenerate(): String {
        val fresh = newValue()
        store(fresh)
        return fresh
    }

    /** A fresh, well-formed HWID that has not been persisted. */
    fun newValue(): String = UUID.randomUUID().toString()

    fun isValid(value: String): Boolean = HWID_PATTERN.matches(value.trim())

    /** Headers attached to subscription requests; blank values are left out. */
    fun subscriptionHeaders(): Map<String, String> = buildMap {
        // current() is blank only while no context is set, and then the header is omitted.
        current().takeIf { it.isNotBlank() }?.let { put("x-hwid", it) }
        put("x-device-os", DEVICE_OS)
        osVersion().takeIf { it.isNotBlank() }?.let { put("x-ver-os", it) }
        deviceModel().takeIf { it.isNotBlank() }?.let { put("x-device-model", it) }
    }

    /** Android platform release, or an empty string if unknown. */
    fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    /** Manufacturer and model, without repeating the manufacturer if the model already starts with it. */
    fun deviceModel(): String {
        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        return when {
            model.isEmpty() -> manufacturer
            manufacturer.isEmpty() -> model
            // Manufacturer "abc" with model "ABC 5" gives "ABC 5", not "abc ABC 5".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }
    }

    private fun loadOrCreate(): String {
        // Before init() there is no context, so an empty string is returned and nothing is stored;
        // the blank value makes current() retry on its next call.
        val ctx = appContext ?: return ""
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value that fails the pattern is replaced by a new UUID and overwritten. A UUID
        // string has 36 hex digits and dashes, so it always passes.
        return prefs.getString(KEY_HWID, null)?.takeIf { isValid(it) } ?: run {
            val fresh = newValue()
            prefs.edit().putString(KEY_HWID, fresh).apply()
            fresh
        }
    }

    private fun store(value: String) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_HWID, value)?.apply()
        // Without a context, the value is kept only in memory, but collectors still receive it.
        _hwid.value = value
    }

    // 10 to 64 characters of letters, digits, '=' and '-'.
    private val HWID_PATTERN = Regex("^[a-zA-Z0-9=-]{10,64}$")
}
