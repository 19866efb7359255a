package cloud.raldaza.app.data.repository

/**
 * Набор приложений для исключений.
 * [isPreset] = true — встроенный; false — пользовательский.
 */
data class AppRuleSet(
    val id: String,
    val name: String,
    val description: String = "",
    val apps: List<RuleApp> = emptyList(),
    val isPreset: Boolean = false,
) {
    /**
     * Recomputed on each read; keeps app order and drops duplicate package names.
     */
    val packages: Set<String> get() = apps.mapTo(linkedSetOf()) { it.packageName }
}
