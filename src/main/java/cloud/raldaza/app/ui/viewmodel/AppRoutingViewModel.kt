/*
 * Keeps one StateFlow of app-routing state for a split-tunnel screen: it seeds that state from
 * saved settings and from a JSON cache of installed apps, then refreshes the app list from
 * PackageManager on the IO dispatcher, saving icons as PNG files. Every mutator updates the state
 * and then calls save, which persists the settings through the repository and recomputes
 * hasUnappliedChanges. That flag compares the state's effective config with appliedConfig.
 * appliedConfig follows the VPN controller's state flow, and a WHITELIST network mode suppresses
 * the flag.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cloud.raldaza.app.data.repository.AppRuleSet
import cloud.raldaza.app.data.repository.RuleApp
import cloud.raldaza.app.data.repository.SplitTunnelConfig
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.data.repository.SplitTunnelRepository
import cloud.raldaza.app.data.repository.SplitTunnelSettings
import cloud.raldaza.app.vpn.net.NetworkMode
import cloud.raldaza.app.vpn.net.NetworkModeDetector
import cloud.raldaza.app.vpn.state.VpnController
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * ViewModel экрана «Маршрутизация приложений». Держит список установленных приложений,
 * поиск, пакеты для split-режима, выбранные готовые/пользовательские наборы и режим split tunneling.
 */
class AppRoutingViewModel(
    private val context: Context,
) : ViewModel() {
    private val repository = SplitTunnelRepository(context)
    /**
     * Only this controller's state flow is used here; it decides when appliedConfig is captured or
     * cleared.
     */
    private val controller: VpnController = VpnControllerHolder.get(context)

    /**
     * All writes go through update, so changes from concurrent coroutines are applied atomically.
     * Update lambdas may be retried, so they must stay free of side effects; that is why save runs
     * after update and never inside it.
     */
    private val _uiState: MutableStateFlow<AppRoutingUiState> =
        MutableStateFlow(AppRoutingUiState())
    val uiState: StateFlow<AppRoutingUiState> = _uiState.asStateFlow()

    /** Конфиг split-tunneling, реально применённый к текущей сессии (null — VPN не запущен). */
    @Volatile
    private var appliedConfig: SplitTunnelConfig? = null

    /**
     * The state is filled from storage before the collectors below start, so their first recompute
     * already compares against the saved settings.
     */
    init {
        val saved: SplitTunnelSettings =
            repository.getSettings()
        // isLoading starts true only when the cache is empty, so a cached list is shown at once
        // without a loading indicator.
        val cachedApps: List<InstalledApp> =
            readCachedApps()
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                mode = saved.mode,
                selectedPackages = saved.manualPackages,
                enabledSetIds = saved.enabledSetIds,
                customSets = saved.customSets,
                apps = cachedApps,
                isLoading = cachedApps.isEmpty(),
            )
        }

        // Если VPN уже поднят — фиксируем текущий конфиг как «применённый».
        if (controller.state.value is VpnState.Connected) {
            // Seeds appliedConfig from the settings just read when a session is already up.
            appliedConfig = saved.effectiveConfig()
        }
        // Реагируем на поднятие/опускание VPN: применение = текущий сохранённый конфиг.
        viewModelScope.launch {
            // A StateFlow delivers its current value first, so this runs at once for the present
            // state. States other than Connected and Disconnected leave appliedConfig unchanged,
            // and the flag is still recomputed.
            controller.state.collect { state: VpnState ->
                when (state) {
                    is VpnState.Connected -> appliedConfig = repository.getConfig()
                    is VpnState.Disconnected -> appliedConfig = null
                    else -> Unit
                }
                recomputeUnappliedChanges()
            }
        }
        // В режиме WHITELIST туннель принудительно полный — неприменённые изменения не отмечаются.
        viewModelScope.launch {
            NetworkModeDetector.mode.collect { mode ->
                _uiState.update { current -> current.copy(forcedFullTunnel = mode == NetworkMode.WHITELIST) }
                recomputeUnappliedChanges()
            }
        }
        // Если показали кэш, обновляем список с задержкой.
        if (cachedApps.isEmpty()) {
            loadApps()
        } else {
            viewModelScope.launch {
                delay(APPS_REFRESH_DELAY_MS)
                loadApps()
            }
        }
    }

    /**
     * Example: while the VPN is disconnected, applied is null, so the flag is false no matter how
     * the settings differ. When connected outside WHITELIST mode, changing the mode after
     * connecting makes it true until the next Connected emission captures the new config.
     */
    private fun recomputeUnappliedChanges() {
        // The volatile field is read once, so a retried update lambda compares against the same
        // value.
        val applied: SplitTunnelConfig? =
            appliedConfig
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                hasUnappliedChanges =
                    !current.forcedFullTunnel &&
                    applied != null &&
                    current.effectiveConfig() != applied,
            )
        }
    }

    fun setMode(mode: SplitTunnelMode) {
        _uiState.update { current: AppRoutingUiState -> current.copy(mode = mode) }
        save()
    }

    /**
     * The query is not persisted, so save is not called here.
     */
    fun setQuery(query: String) {
        _uiState.update { current: AppRoutingUiState -> current.copy(query = query) }
    }

    /**
     * Adds the package if it is absent and removes it if it is present; the result is saved at
     * once.
     */
    fun togglePackage(packageName: String) {
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                selectedPackages = if (packageName in current.selectedPackages) {
                    current.selectedPackages - packageName
                } else {
                    current.selectedPackages + packageName
                },
            )
        }
        save()
    }

    fun clearSelection() {
        _uiState.update { current: AppRoutingUiState -> current.copy(selectedPackages = emptySet()) }
        save()
    }

    fun setRuleSetEnabled(
        id: String,
        enabled: Boolean,
    ) {
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                enabledSetIds = if (enabled) {
                    // Set semantics make enabling an already enabled id, or disabling an absent
                    // one, a no-op apart from the save.
                    current.enabledSetIds + id
                } else {
                    current.enabledSetIds - id
                },
            )
        }
        save()
    }

    /** Создаёт новый пустой набор и возвращает id для перехода в редактор. */
    fun createCustomSet(): String {
        // The id is "custom_" plus the current time in milliseconds.
        val id: String =
            "custom_" + System.currentTimeMillis()
        _uiState.update { current: AppRoutingUiState ->
            val newSet = AppRuleSet(
                id = id,
                name = uniqueSetName("Мой набор", current.customSets),
            )
            current.copy(customSets = current.customSets + newSet)
        }
        save()
        return id
    }

    /** Дублирует набор ([sourceId]) в новый пользовательский и возвращает его id. */
    fun duplicateSet(sourceId: String): String? {
        // Returns null without changing anything when ruleSetById finds no set. The source is read
        // from the current value before the update.
        val source: AppRuleSet =
            _uiState.value.ruleSetById(sourceId) ?: return null
        val id: String =
            "custom_" + System.currentTimeMillis()
        _uiState.update { current: AppRoutingUiState ->
            val copy = AppRuleSet(
                id = id,
                name = uniqueSetName(source.name, current.customSets),
                apps = source.apps,
                isPreset = false,
            )
            current.copy(customSets = current.customSets + copy)
        }
        save()
        return id
    }

    fun renameCustomSet(
        id: String,
        name: String,
    ) {
        updateCustomSet(id) { set: AppRuleSet -> set.copy(name = name) }
    }

    fun toggleCustomSetPackage(
        id: String,
        packageName: String,
        label: String,
    ) {
        updateCustomSet(id) { set: AppRuleSet ->
            val existing = set.apps.firstOrNull { app: RuleApp -> app.packageName == packageName }
            if (existing != null) {
                set.copy(apps = set.apps - existing)
            } else {
                set.copy(apps = set.apps + RuleApp(packageName = packageName, label = label))
            }
        }
    }

    fun deleteCustomSet(id: String) {
        // The id is also dropped from enabledSetIds, so no enabled id points to a deleted set.
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                customSets = current.customSets.filterNot { set: AppRuleSet -> set.id == id },
                enabledSetIds = current.enabledSetIds - id,
            )
        }
        save()
    }

    /**
     * An id matching no custom set leaves the list as it is, but save still runs.
     */
    private fun updateCustomSet(
        id: String,
        transform: (AppRuleSet) -> AppRuleSet,
    ) {
        _uiState.update { current: AppRoutingUiState ->
            current.copy(
                customSets = current.customSets.map { set: AppRuleSet ->
                    if (set.id == id) transform(set) else set
                },
            )
        }
        save()
    }

    /**
     * Example: with taken names {"A", "A 2"}, base "A" gives "A 3". A base that is not taken is
     * returned unchanged.
     */
    private fun uniqueSetName(
        base: String,
        existing: List<AppRuleSet>,
    ): String {
        val taken: Set<String> =
            existing.mapTo(mutableSetOf()) { it.name }
        if (base !in taken) {
            return base
        }
        var index: Int = 2
        while ("$base $index" in taken) {
            index += 1
        }
        return "$base $index"
    }

    private fun loadApps() {
        viewModelScope.launch {
            // isLoading stays false while cached apps are shown, so only a first load with no
            // cache shows the empty state.
            _uiState.update { current: AppRoutingUiState ->
                current.copy(isLoading = current.apps.isEmpty(), isRefreshing = true)
            }
            // Runs on the IO dispatcher. Each installed application except this app itself becomes
            // an InstalledApp with a label, a system flag and a cached icon path.
            val apps: List<InstalledApp> =
                withContext(Dispatchers.IO) {
                    val pm: PackageManager = context.packageManager
                    val packageInfos: List<ApplicationInfo> =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // From API 33 the flags are passed as an ApplicationInfoFlags object;
                            // earlier levels take a plain int.
                            pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
                        } else {
                            @Suppress("DEPRECATION")
                            pm.getInstalledApplications(0)
                        }
                    // After removing duplicates, the list is sorted with non-system apps first,
                    // because false sorts before true, and then by lowercased label. Example: user
                    // app "beta" comes before system app "Alpha".
                    packageInfos
                        .asSequence()
                        .filter { info: ApplicationInfo ->
                            info.packageName != context.packageName
                        }
                        .map { info: ApplicationInfo ->
                            val packageInfo: PackageInfo? =
                                runCatching { pm.getPackageInfoCompat(info.packageName) }
                                    .getOrNull()
                            val label: String =
                                info.loadLabel(pm).toString().ifBlank { info.packageName }
                            val isSystem: Boolean =
                                (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                            // Returns an empty string when the icon cannot be written.
                            val iconPath: String =
                                cacheIcon(
                                    pm = pm,
                                    packageName = info.packageName,
                                    versionCode = packageInfo?.longVersionCodeCompat() ?: 0L,
                                )
                            InstalledApp(
                                label = label,
                                packageName = info.packageName,
                                isSystem = isSystem,
                                iconPath = iconPath,
                            )
                        }
                        .distinctBy { app: InstalledApp -> app.packageName }
                        .sortedWith(
                            compareBy<InstalledApp> { app: InstalledApp -> app.isSystem }
                                .thenBy { app: InstalledApp ->
                                    app.label.lowercase()
                                },
                        )
                        .toList()
                }
            // Manually selected packages that are no longer installed are dropped here. Custom set
            // contents are not pruned.
            _uiState.update { current: AppRoutingUiState ->
                val installed: Set<String> =
                    apps.mapTo(mutableSetOf()) { app: InstalledApp -> app.packageName }
                current.copy(
                    apps = apps,
                    selectedPackages = current.selectedPackages.intersect(installed),
                    isLoading = false,
                    isRefreshing = false,
                )
            }
            // The fresh list replaces the cache for the next launch, and save persists the pruned
            // selection.
            writeCachedApps(apps)
            save()
        }
    }

    /**
     * Persists the mode, manual packages, enabled set ids and custom sets; the query and the app
     * list are not part of the settings. It ends by refreshing the unapplied-changes flag.
     */
    private fun save() {
        val state: AppRoutingUiState =
            _uiState.value
        repository.saveSettings(
            SplitTunnelSettings(
                state.mode,
                state.selectedPackages,
                state.enabledSetIds,
                state.customSets,
            ),
        )
        recomputeUnappliedChanges()
    }

    private fun readCachedApps(): List<InstalledApp> {
        // A missing key yields an empty list, which makes init load apps immediately.
        val json: String =
            context
                .getSharedPreferences(APP_CACHE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_APPS, null)
                ?: return emptyList()
        // Any malformed JSON yields an empty list instead of an exception. Missing fields read as
        // empty strings or false, and entries with a blank packageName are dropped.
        return runCatching {
            val array: JSONArray =
                JSONArray(json)
            val apps: ArrayList<InstalledApp> =
                ArrayList()
            for (index in 0 until array.length()) {
                val obj: JSONObject =
                    array.getJSONObject(index)
                apps +=
                    InstalledApp(
                        label = obj.optString("label"),
                        packageName = obj.optString("packageName"),
                        isSystem = obj.optBoolean("isSystem"),
                        iconPath = obj.optString("iconPath"),
                    )
            }
            apps.filter { app: InstalledApp -> app.packageName.isNotBlank() }
        }.getOrDefault(
            emptyList(),
        )
    }

    /**
     * The field names here must match those read in readCachedApps.
     */
    private fun writeCachedApps(apps: List<InstalledApp>) {
        val array: JSONArray =
            JSONArray()
        apps.forEach { app: InstalledApp ->
            array.put(
                JSONObject()
                    .put("label", app.label)
                    .put("packageName", app.packageName)
                    .put("isSystem", app.isSystem)
                    .put("iconPath", app.iconPath),
            )
        }
        context
            .getSharedPreferences(APP_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APPS, array.toString())
            .apply()
    }

    /**
     * The file name is the package name with dots replaced by underscores, plus the version code.
     * Example: com.example.app at version 12 becomes com_example_app_12.png, so a new version gets
     * a new file instead of a stale icon.
     */
    private fun cacheIcon(
        pm: PackageManager,
        packageName: String,
        versionCode: Long,
    ): String {
        val dir = File(context.cacheDir, "app-icons").apply { mkdirs() }
        val file: File =
            File(dir, "${packageName.replace('.', '_')}_$versionCode.png")
        // An existing file is reused without loading the drawable again.
        if (file.exists()) {
            return file.absolutePath
        }
        return runCatching {
            val drawable: Drawable =
                pm.getApplicationIcon(packageName)
            val bitmap: Bitmap =
                if (drawable is BitmapDrawable && drawable.bitmap != null) {
                    drawable.bitmap
                } else {
                    val width: Int =
                        drawable.intrinsicWidth.takeIf { value: Int -> value > 0 } ?: ICON_SIZE_PX
                    val height: Int =
                        drawable.intrinsicHeight.takeIf { value: Int -> value > 0 } ?: ICON_SIZE_PX
                    Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888,
                    ).also { created: Bitmap ->
                        val canvas = Canvas(created)
                        drawable.setBounds(0, 0, canvas.width, canvas.height)
                        drawable.draw(canvas)
                    }
                }
            // PNG is lossless, so the quality argument of 100 does not affect the output.
            file.outputStream().use { stream: FileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            // Any failure while loading, drawing or writing the icon yields an empty path instead
            // of an exception.
            file.absolutePath
        }.getOrDefault(
            "",
        )
    }

    @Suppress("DEPRECATION")
    private fun PackageManager.getPackageInfoCompat(packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            getPackageInfo(packageName, 0)
        }
    }

    /**
     * From API 28 the full long version code is used; older levels widen the int versionCode.
     */
    private fun PackageInfo.longVersionCodeCompat(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }

    /**
     * Uses the application context so the view model does not hold an Activity. modelClass is
     * ignored, and every call creates an AppRoutingViewModel.
     */
    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AppRoutingViewModel(context.applicationContext) as T
        }
    }

    companion object {
        private const val ICON_SIZE_PX: Int = 96
        private const val APP_CACHE_PREFS: String = "installed_apps_cache"
        private const val KEY_APPS: String = "apps"
        /**
         * Public so other code can read how long a cached list is shown before it is refreshed.
         */
        const val APPS_REFRESH_DELAY_MS: Long = 4_000L
    }
}
