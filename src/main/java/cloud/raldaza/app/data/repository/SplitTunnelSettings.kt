/*
 * Combines the saved mode with the manually chosen packages and the packages of every enabled
 * preset or custom rule set. The result is a single SplitTunnelConfig, which
 * SplitTunnelRepository.getConfig returns.
 */
package cloud.raldaza.app.data.repository

data class SplitTunnelSettings(
    val mode: SplitTunnelMode = SplitTunnelMode.BYPASS_SELECTED,
    val manualPackages: Set<String> = emptySet(),
    val enabledSetIds: Set<String> = emptySet(),
    val customSets: List<AppRuleSet> = emptyList(),
) {
    /** Все пакеты всех включённых наборов (пресетов + кастомных). */
    fun setCoveredPackages(): Set<String> {
        val out = mutableSetOf<String>()
        enabledSetIds.forEach { id ->
            val set = PresetRuleSets.byId(id) ?: customSets.firstOrNull { it.id == id }
            if (set != null) out += set.packages
        }
        return out
    }

    /** Финальный cover: ручные пакеты + пакеты от включённых наборов. */
    fun effectivePackages(): Set<String> = manualPackages + setCoveredPackages()

    fun effectiveConfig(): SplitTunnelConfig =
        SplitTunnelConfig(mode = mode, selectedPackages = effectivePackages())
}
