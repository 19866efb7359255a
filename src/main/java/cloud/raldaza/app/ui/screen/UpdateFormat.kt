package cloud.raldaza.app.ui.screen

import java.util.Locale

/** 1 MiB in bytes. */
private const val BYTES_IN_MB = 1024.0 * 1024.0

/** 1 KiB in bytes. */
private const val BYTES_IN_KB = 1024.0

/** Percent with two decimals ("NN.NN %"), or null when the total size is unknown. */
fun updatePercentLabel(downloadedBytes: Long, totalBytes: Long): String? {
    // A non-positive total means unknown and avoids a division by zero.
    if (totalBytes <= 0L) return null
    // Clamped to 0–100 %. For example, 512 of 2048 bytes shows "25.00 %".
    val fraction = (downloadedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0)
    // Locale.US always gives a dot decimal separator.
    return String.format(Locale.US, "%.2f %%", fraction * 100.0)
}

/** Fraction of the download complete in [0;1] (0 when the total size is unknown). */
fun updateFraction(downloadedBytes: Long, totalBytes: Long): Float {
    if (totalBytes <= 0L) return 0f
    return (downloadedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat()
}

/** "X.XX / Y.YY МБ" when the total size is known, else "X.XX МБ". */
fun updateSizeLabel(downloadedBytes: Long, totalBytes: Long): String {
    // 1572864 bytes formats as 1.50.
    val downloadedMb = downloadedBytes / BYTES_IN_MB
    return if (totalBytes > 0L) {
        val totalMb = totalBytes / BYTES_IN_MB
        String.format(Locale.US, "%.2f / %.2f МБ", downloadedMb, totalMb)
    } else {
        String.format(Locale.US, "%.2f МБ", downloadedMb)
    }
}

/** Formatted download speed ("X.XX МБ/с" or "X.XX КБ/с"), or "" when unknown/stalled. */
fun updateSpeedLabel(bytesPerSecond: Long): String {
    // Zero or negative speed gives an empty label rather than "0.00".
    if (bytesPerSecond <= 0L) return ""
    val perSec = bytesPerSecond.toDouble()
    // Units switch at exactly 1 MiB/s, so 1048575 B/s shows "1024.00 КБ/с".
    return if (perSec >= BYTES_IN_MB) {
        String.format(Locale.US, "%.2f МБ/с", perSec / BYTES_IN_MB)
    } else {
        String.format(Locale.US, "%.2f КБ/с", perSec / BYTES_IN_KB)
    }
}
