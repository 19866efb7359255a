package cloud.raldaza.app.ui

/** Единицы для бит/с — привычные сетевые: бит → Кбит → Мбит → Гбит (шаг ×1000). */
private val BIT_UNITS = listOf("бит/с", "Кбит/с", "Мбит/с", "Гбит/с")

/** Единицы для байт/с — двоичные: Б → КБ → МБ → ГБ (шаг ×1024). */
private val BYTE_UNITS = listOf("Б/с", "КБ/с", "МБ/с", "ГБ/с")

/**
 * Приводит скорость [bytesPerSecond] (байты/с) к удобным единицам.
 * Возвращает пару (значение, метка единиц) без форматирования числа;
 * отрицательная скорость считается нулевой.
 */
fun scaleRate(bytesPerSecond: Double, unit: SpeedUnit): Pair<Double, String> {
    val units: List<String>
    var value: Double
    when (unit) {
        SpeedUnit.BITS -> { units = BIT_UNITS; value = bytesPerSecond.coerceAtLeast(0.0) * 8 }
        SpeedUnit.BYTES -> { units = BYTE_UNITS; value = bytesPerSecond.coerceAtLeast(0.0) }
    }

    val step = if (unit == SpeedUnit.BITS) 1000.0 else 1024.0
    var idx = 0

    // Stops at the last unit, so very large rates stay in Gbit/s or GB/s. E.g. 2,500,000 B/s in
    // BITS gives 20 Mbit/s.
    while (value >= step && idx < units.lastIndex) {
        value /= step
        idx++
    }

    return value to units[idx]
}

/** Пересчёт из Мбит/с в байты/с. */
fun mbpsToBytesPerSecond(mbps: Double): Double = mbps * 1_000_000 / 8.0
