package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.repository.AppRuleSet
import cloud.raldaza.app.data.repository.PresetRuleSets
import cloud.raldaza.app.data.repository.SplitTunnelConfig
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.data.repository.SplitTunnelSettings

/**
 * UI-слой над [SplitTunnelSettings]: режим, пакеты и наборы правил берём
 * отсюда. Сверх модели здесь только то, что нужно экрану: каталог
 * установленных приложений, строка поиска, флаги экрана.
 */
data class AppRoutingUiState(
    val mode: SplitTunnelMode = SplitTunnelMode.BYPASS_SELECTED,
    /** Выбранные пакеты. */
    val selectedPackages: Set<String> = emptySet(),
    /** Подключённые наборы правил (встроенные и пользовательские). */
    val enabledSetIds: Set<String> = emptySet(),
    val customSets: List<AppRuleSet> = emptyList(),
    val apps: List<InstalledApp> = emptyList(),
    val query: String = "",
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    /** Правила изменены, но ещё не применены. */
    val hasUnappliedChanges: Boolean = false,
    /** Туннель сейчас поднят полным охватом. */
    val forcedFullTunnel: Boolean = false
) {
    /**
     * Rebuilt on every access, so each derived value below recomputes from the current fields and
     * nothing is cached.
     */
    private val settings: SplitTunnelSettings
        get() = SplitTunnelSettings(mode, selectedPackages, enabledSetIds, customSets)

    /** Пакеты, покрытые включёнными наборами. */
    val setCoveredPackages: Set<String>
        get() = settings.setCoveredPackages()

    /** Действующий пакетный список режима. */
    val effectivePackages: Set<String>
        get() = settings.effectivePackages()

    /** Итоговый конфиг сплит-туннеля. */
    fun effectiveConfig(): SplitTunnelConfig = settings.effectiveConfig()

    /**
     * Presets are checked first, so a custom set sharing a preset's id is never returned here.
     */
    fun ruleSetById(id: String): AppRuleSet? =
        PresetRuleSets.byId(id) ?: customSets.find { it.id == id }

    /** Плоский список для экрана: отфильтрованный по запросу (название или
     *  пакет) и отсортированный так, что выбранные идут наверху, системные
     *  хвостом, затем по алфавиту. */
    val filteredApps: List<InstalledApp>
        get() {
            // A blank or whitespace-only query shows every app.
            val q = query.trim()
            val visible = if (q.isEmpty()) apps
                else apps.filter {
                    it.label.contains(q, ignoreCase = true) ||
                        it.packageName.contains(q, ignoreCase = true)
                }
            // Sorting descending on the Boolean puts selected apps (true) first, and ascending
            // isSystem puts non-system apps first. The sort is stable, so equal labels keep
            // catalog order.
            return visible.sortedWith(
                compareByDescending<InstalledApp> { it.packageName in selectedPackages }
                    .thenBy { it.isSystem }
                    .thenBy { it.label.lowercase() }
            )
        }
}
