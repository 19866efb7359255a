package cloud.raldaza.app.ui.util

import androidx.compose.ui.graphics.Color

/** Colored-dot colors shared across the UI. */

/** Ping dot color for a single server row. */
fun singlePingDotColor(latencyMs: Long): Color = when {
    latencyMs < 100L -> Color(0xFF22C55E)   // < 100 мс = хороший
    latencyMs < 250L -> Color(0xFF84CC16)   // средний
    latencyMs < 500L -> Color(0xFFEAB308)   // медленный
    else -> Color(0xFFF97316)               // очень медленный
}
