package cloud.raldaza.app.ui.cute

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.SkyBg
import cloud.raldaza.app.ui.theme.SkySurface

/**
 * Full-screen backdrop: draws [brush], or, when it is null, a pink radial gradient
 * fading into the sky background.
 */
@Composable
fun PinkCatBackground(brush: Brush?) = Spacer(Modifier
    .fillMaxSize()
    .drawWithCache {
        // Built inside drawWithCache, so the fallback gradient is recreated only when the draw
        // size changes. For example, a 1080×2400 px area gives a 864 px radius.
        val bg = brush ?: Brush.radialGradient(
            colors = listOf(Color(0xFFFCEAF2), SkyBg),
            radius = size.minDimension * 0.8f,
        )
        onDrawBehind { drawRect(bg) }
    })

/**
 * Pink cat card: a rounded panel with the cat's head on top and both paws peeking
 * over its edge. The layout is designed over a fixed 324×225 frame and uniformly
 * scaled by a factor s fitted to the available width and height; the width is capped
 * and the whole rig is wrapped in a vertical scroller so taller content stays reachable.
 */
@Composable
fun PinkCatCard(
    modifier: Modifier,
    content: @Composable () -> Unit,
) = BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
    // Card width is 78% of the available width, capped at 420dp; the scale factor
    // fits the design frame to that width and to the height left after a 180dp margin,
    // but never drops below 0.32.
    val intrinsicW = (maxWidth * 0.78f).coerceAtMost(420.dp)
    // This goes negative when maxHeight is under 180dp.
    val intrinsicH = maxHeight - 180.dp
    // s is a Dp per design unit. For example, 400×800dp gives 312/324 ≈ 0.96dp against 620/225 ≈
    // 2.76dp, so s ≈ 0.96dp. The 0.32dp floor limits only the height term.
    val s = minOf(
        intrinsicW / 324f,
        (intrinsicH / 225f).coerceAtLeast(0.32.dp),
    )

    Box(Modifier.width(intrinsicW).verticalScroll(rememberScrollState())) {
        // The panel starts 88s below the top so the head and paws overlap its edge;
        // the content is inset inside it.
        Box(Modifier
            .padding(top = 88f * s)
            .fillMaxWidth()
            .background(SkySurface, RoundedCornerShape(47f * s))
            .padding(start = 4.dp, top = 85f * s, end = 4.dp, bottom = 45f * s)
        ) { content() }
        // Declared after the panel so it draws on top. At 99s tall it reaches 11s past the panel's
        // 88s top.
        Image(painterResource(R.drawable.pink_cat_head), null,
            Modifier.align(Alignment.TopCenter).size(206f * s, 99f * s))
        // The paws start at the panel edge and reach 84s down, inside the panel's 85s top inset,
        // so they stay clear of the content.
        Image(painterResource(R.drawable.pink_cat_paw), null,
            Modifier.align(Alignment.TopStart).offset(y = 88f * s).size(87f * s, 84f * s))
        Image(painterResource(R.drawable.pink_cat_paw), null,
            Modifier.align(Alignment.TopEnd).offset(y = 88f * s).size(87f * s, 84f * s)
                .scale(-1f, 1f)) // mirrored horizontally for the right paw
    }
}
