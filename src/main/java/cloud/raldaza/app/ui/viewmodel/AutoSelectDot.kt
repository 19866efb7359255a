package cloud.raldaza.app.ui.viewmodel

/** Точка прогресса авто-выбора. */
data class AutoSelectDot(
    val key: String,
    val latencyMs: Long?,
    /** Проба сервера не удалась. */
    val failed: Boolean = false
)
