package cloud.raldaza.app.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.random.Random

/** Прозрачность зерна по умолчанию. */
const val DITHER_ALPHA = 0.018f

/**
 * Built once on first use and shared by every caller, so the random grain stays the same for the
 * whole process.
 */
val ditherBrush: ShaderBrush by lazy {
    ShaderBrush(ImageShader(buildNoiseTile(), TileMode.Repeated, TileMode.Repeated))
}

/** Заливает всю область повторяющейся плиткой шума с прозрачностью [alpha]. */
fun DrawScope.drawDither(alpha: Float = DITHER_ALPHA) {
    drawRect(brush = ditherBrush, alpha = alpha)
}

/**
 * То же зерно, что и у [drawDither], но остаётся только там, где непрозрачна [mask]
 * (режим [BlendMode.DstIn]).
 */
fun DrawScope.drawDitherMasked(mask: Brush, alpha: Float = DITHER_ALPHA) {
    // Отдельный слой, чтобы DstIn обрезал только зерно, а не то, что уже нарисовано под ним.
    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())
    drawRect(brush = ditherBrush, alpha = alpha)
    drawRect(brush = mask, blendMode = BlendMode.DstIn)
    drawContext.canvas.restore()
}

private fun buildNoiseTile(size: Int = 110): ImageBitmap {
    val pixels = IntArray(size * size)
    for (i in pixels.indices) {
        // The upper bound is exclusive, so values run 40..149. The grain stays mid-grey, with no
        // pure black or white.
        val v = Random.nextInt(40, 150) // яркость непрозрачного серого пикселя
        // Packs an opaque ARGB pixel with alpha 0xFF and equal R, G and B; e.g. v = 100 gives
        // 0xFF646464.
        pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
    }

    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}
