package cloud.raldaza.app.ui

/**
 * Как отображать скорость — в битах или байтах.
 * Восстанавливается по [id] через [Companion.fromId]; неизвестный id даёт [BITS].
 *
 * [BITS] — сетевые единицы, шаг ×1000 (бит → Кбит → Мбит → Гбит/с). [BYTES] — двоичные,
 * шаг ×1024 (Б → КБ → МБ → ГБ/с).
 */
enum class SpeedUnit(
    val id: String,
    val shortLabel: String,
) {
    BITS(id = "bits", shortLabel = "Мбит"),
    BYTES(id = "bytes", shortLabel = "МБ"),
    ;

    companion object {
        /**
         * Ids must match exactly. A null, empty or unknown id falls back to BITS.
         */
        fun fromId(id: String?): SpeedUnit = entries.firstOrNull { it.id == id } ?: BITS
    }
}
