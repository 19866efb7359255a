/*
 * Describes three ways to react when the selected server stops responding, each with a stable
 * string id for storage and a user-facing label and description. fromId turns a stored id back
 * into an entry, falling back to DEFAULT (INTERNET).
 */
package cloud.raldaza.app.ui

/**
 * Как вести себя, когда выбранный сервер перестаёт отвечать.
 *
 * Восстанавливается по [id] через [Companion.fromId]; неизвестный id даёт [Companion.DEFAULT].
 */
enum class ReconnectPriority(
    val id: String,
    /** Короткое имя варианта. */
    val label: String,
    val description: String,
) {
    INTERNET(
        id = "internet",
        label = "Переключиться на другой",
        description = "Подберём любой рабочий сервер и останемся на нём, пока через него есть интернет.",
    ),
    SERVER(
        id = "server",
        label = "Ждать выбранный сервер",
        description = "На время переключимся на другой, а когда выбранный сервер снова заработает, вернёмся на него.",
    ),
    STAY(
        id = "stay",
        label = "Не переключаться",
        description = "Останемся на выбранном сервере, даже если он перестал отвечать." +
            " VPN не отключится, адрес не сменится, а приложение предупредит, что интернет может быть недоступен.",
    ),
    ;

    companion object {
        val DEFAULT: ReconnectPriority = INTERNET

        /**
         * Matching is exact and case-sensitive: fromId("stay") gives STAY, while fromId(null) or
         * fromId("Stay") gives INTERNET.
         */
        fun fromId(id: String?): ReconnectPriority = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
