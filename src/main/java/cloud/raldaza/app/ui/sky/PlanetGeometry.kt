package cloud.raldaza.app.ui.sky

import androidx.compose.ui.geometry.Offset
import kotlin.math.ceil

/**
 * Geometry of the planet drawn below the crest line: the canvas height,
 * its top, the planet's radius and its center.
 */
class PlanetGeometry(
    /** Canvas width and height, screen space. */
    width: Float,
    height: Float,
    /** Crest line (top of the planet), screen space. */
    crest: Float,
    density: Float,
) {
    // The canvas covers the space below the crest plus a margin, but is
    // never shorter than 1180dp.
    val canvasHeight =
        maxOf(1180f * density, ceil((height - crest) / 0.22f) + 40f * density)
    /**
     * The canvas starts 0.78 of its height above the crest, so 0.22 of it lies below; hence the
     * division by 0.22 in canvasHeight.
     */
    val top = crest - 0.78f * canvasHeight + 0.4f
    val radius = canvasHeight * 0.6f
    /**
     * The center sits one radius below the crest, so the circle's topmost point touches the crest
     * line.
     */
    val center = Offset(width / 2f, crest + radius)
}
