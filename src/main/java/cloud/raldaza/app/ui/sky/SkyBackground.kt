package cloud.raldaza.app.ui.sky

import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import cloud.raldaza.app.ui.drawDither
import cloud.raldaza.app.ui.theme.SkyThemes
import cloud.raldaza.app.ui.theme.themed
import cloud.raldaza.app.ui.theme.towardWhite
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val PLANET_PX_PER_DP = 1.75f
private const val PULSE_SCALE = 0.85f
private val RimCool = Color(0xFF9ECCFF)
private val RimAmber = Color(0xFFFFB861)

/**
 * Registers this element's bounds in root under [key] in [mask], so stars are masked behind it.
 * The entry is removed again when the element leaves the composition.
 */
fun Modifier.skyText(mask: SkyTextMask, key: String): Modifier = composed {
    DisposableEffect(mask, key) {
        // Two elements sharing a key overwrite each other's box, and whichever leaves first
        // removes the shared entry.
        onDispose { mask.boxes.remove(key) }
    }
    onGloballyPositioned { mask.boxes[key] = it.boundsInRoot() }
}

/**
 * The living-sky backdrop: a starfield and a planet, drawn with RuntimeShaders on API 33+
 * and with plain Compose gradients otherwise, plus a one-shot sonar pulse over both.
 *
 * The planet position ([crest]) and the night look ([night]) ride in as lambdas, so their
 * state is read inside the draw scopes and the effects below rather than in composition.
 */
@Composable
fun SkyBackground(
    mode: SkyMode,
    crest: () -> Float,
    night: () -> SkyNight,
    textMask: SkyTextMask,
    topFade: Float,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Read once per composition lifetime. An animator duration scale of 0 means animations are
    // off, and an unset value counts as 1.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
    val engine = remember { SkyEngine(reduceMotion) }

    // Push the current mode into the engine after each composition.
    SideEffect { engine.mode = mode }

    // Frame loop, running only while the lifecycle is at least STARTED.
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(engine, owner) {
        // run() is cancelled when the lifecycle drops below STARTED and restarts, after poke(), on
        // return.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            engine.poke()
            engine.run()
        }
    }
    // Text exclusion rects: root px -> engine dp coords.
    LaunchedEffect(engine, textMask) {
        // Copied into a list so each change to the map emits a fresh snapshot. The boxes arrive in
        // root px.
        snapshotFlow { textMask.boxes.values.toList() }.collect { boxes ->
            engine.setTextBoxes(boxes.map { r ->
                Rect(r.left / density, r.top / density, r.right / density, r.bottom / density)
            })
        }
    }
    // Crest or night change -> refresh engine caches.
    LaunchedEffect(engine) {
        // snapshotFlow emits again only when the pair differs from the last one, so caches refresh
        // on real changes only.
        snapshotFlow { crest() to night() }.collect { engine.onGeometryChanged() }
    }

    // ——— AGSL RuntimeShaders (API 33+); falls back to the drawn planet below 33 / on error.
    val shaders = remember { if (Build.VERSION.SDK_INT >= 33) runCatching { SkyShaders() }.getOrNull() else null }

    Box(modifier = modifier.fillMaxSize()) {
        if (Build.VERSION.SDK_INT >= 33 && shaders != null) {
            // Render the planet into a buffer scaled down by s (never below 1×), then stretch it
            // back to full size with a scaleX/scaleY layer.
            val s = max(1f, density / PLANET_PX_PER_DP)
            val planetBrush = remember(shaders) { ShaderBrush(shaders.planet) }
            val planetMod = remember(s) {
                Modifier.layout { measurable, constraints ->
                    val lw = (constraints.maxWidth / s).roundToInt().coerceAtLeast(1)
                    val lh = (constraints.maxHeight / s).roundToInt().coerceAtLeast(1)
                    val p = measurable.measure(Constraints.fixed(lw, lh))
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        p.placeWithLayer(0, 0) {
                            // The scale comes from the rounded lw, not from s, so the stretched
                            // buffer covers the full width exactly.
                            scaleX = constraints.maxWidth / lw.toFloat()
                            scaleY = constraints.maxHeight / lh.toFloat()
                            // Scales from the top-left so the layer placed at (0, 0) grows over
                            // the whole area. A centred origin would shift it.
                            transformOrigin = TransformOrigin(0f, 0f)
                            compositingStrategy = CompositingStrategy.Offscreen
                        }
                    }
                }
            }
            Canvas(modifier = planetMod) {
                // Read here so this draw is tied to the tick; the value itself is not used.
                val t = engine.planetTick
                // Shader positions/radii are in the low-res buffer's coords (full-res px / s).
                val g = PlanetGeometry(size.width * s, size.height * s, crest(), density)
                shaders.planet.setFloatUniform("uRes", size.width, g.canvasHeight / s)
                shaders.planet.setFloatUniform("uTop", g.top / s)
                shaders.planet.setFloatUniform("uTime", engine.timeSec)
                shaders.planet.setFloatUniform("uLight", engine.light)
                shaders.planet.setFloatUniform("uWarn", engine.warn)
                // Night-mix constants, converted from dp to the low-res buffer's units.
                val n = night()
                // Converts dp to buffer pixels. Whenever s > 1 this equals PLANET_PX_PER_DP.
                val k = density / s
                shaders.planet.setFloatUniform("uCrest", crest() / s)
                shaders.planet.setFloatUniform("uBody", n.bodyBlack * k, n.bodyDeep * k, n.bodyNear * k)
                shaders.planet.setFloatUniform("uSky", n.skyTop, n.skyMid, n.skyFrom * k, n.skyTo * k)
                shaders.planet.setFloatUniform("uSkyRadial", n.radial)
                val th = SkyThemes.current
                shaders.planet.setFloatUniform("uHue", Math.toRadians(th.hue.toDouble()).toFloat())
                shaders.planet.setFloatUniform("uSat", th.sat)
                drawRect(planetBrush)
            }
        } else {
            // Fallback: draw the planet with straight Compose gradients (< API 33, or the shaders
            // could not be created).
            val fbMod = Modifier.fillMaxSize().graphicsLayer()
            Canvas(modifier = fbMod) {
                val t = engine.planetTick
                // Bare read, so the fallback draw also follows pulse ticks.
                engine.pulseTick
                val g = PlanetGeometry(size.width, size.height, crest(), density)
                drawFallbackPlanet(g, engine.light, engine.warn, density, night(), crest())
                // Sonar pulse on the fallback path too, stacked with plain Compose radial brushes.
                val pt = engine.pulseT
                if (pt >= 0f) drawFallbackPulse(g, pt, density)
            }
        }

        // Layer order: planet, dither grain, stars, then the pulse over all of them.
        Spacer(modifier = Modifier.fillMaxSize().drawBehind { drawDither() })
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer()) {
            val t = engine.skyTick
            engine.buildSky(size.width / density, size.height / density)
            drawStars(
                engine, PlanetGeometry(size.width, size.height, crest(), density),
                topFade / density, density, reduceMotion,
            )
        }

        // The one-shot sonar pulse, drawn additively over planet and stars.
        if (Build.VERSION.SDK_INT >= 33 && shaders != null) {
            val pulseBrush = remember(shaders) { ShaderBrush(shaders.pulse) }
            val pulseMod = Modifier.fillMaxSize().graphicsLayer()
            Canvas(modifier = pulseMod) {
                engine.pulseTick
                val t = engine.pulseT
                // A negative t means no pulse is running, and nothing is drawn.
                if (t >= 0f) {
                    val g = PlanetGeometry(size.width, size.height, crest(), density)
                    val k = PULSE_SCALE * density
                    shaders.pulse.setFloatUniform("uC", g.center.x, g.center.y)
                    shaders.pulse.setFloatUniform("uR0", g.radius)
                    shaders.pulse.setFloatUniform("uK", k)
                    shaders.pulse.setFloatUniform("uT", t)
                    // Reach: from the rim to the top corners, plus 160 * k.
                    shaders.pulse.setFloatUniform("uReach", pulseReach(g, size.width, k))
                    val th = SkyThemes.current
                    shaders.pulse.setFloatUniform("uHue", Math.toRadians(th.hue.toDouble()).toFloat())
                    shaders.pulse.setFloatUniform("uSat", th.sat)
                    // Additive, so the pulse only brightens what lies beneath.
                    drawRect(pulseBrush, blendMode = BlendMode.Plus)
                }
            }
        }
    }
}

/**
 * Reach is measured past the rim: hypot(width / 2, center.y) minus the radius, plus 160·k.
 * Example: width 1080, center.y 1500, radius 1000, k 1.7 gives 1594 - 1000 + 272 ≈ 866 px.
 */
private fun pulseReach(g: PlanetGeometry, width: Float, k: Float): Float =
    hypot(width / 2f, g.center.y) - g.radius + k * 160f

// ——— Starfield ———————————————————————————————————

private fun DrawScope.drawStars(
    engine: SkyEngine,
    g: PlanetGeometry,
    // Screen y (dp) where the starfield begins; stars fade in below it.
    topFade: Float,
    density: Float,
    still: Boolean,
) {
    val H = size.height / density
    val top = (g.center.y - g.radius) / density // planet's top edge
    val rr = g.radius / density
    val fadePx = 40f
    val cx = g.center.x / density
    val tSec = engine.timeSec
    val twinkle = engine.skyMoving && !still

    fun visible(x: Float, y: Float): Float {
        // Fades out 6 dp above the planet's limb and in below topFade.
        val rim = ((limbLimit(cx, top, rr, x) - 6f - y) / fadePx).coerceIn(0f, 1f)
        return rim * ((y - topFade) / fadePx).coerceIn(0f, 1f)
    }

    // Bright dots, wrapped vertically by the parallax shift
    for (d in engine.dots) {
        var y = d.y - engine.shift
        // One wrap by H only. It brings y back on screen while shift exceeds d.y by at most H.
        if (y < 0f) y += H
        val a0 = visible(d.x, y)
        val a = a0 * engine.textMask(d.x, y)
        if (a <= 0.01f) continue
        // Twinkle swings alpha between 0.1 and 1.0. When still, it holds at 0.8.
        val tw = if (twinkle) 0.55f + 0.45f * sin(d.tw * tSec + d.ph) else 0.8f
        drawCircle(
            color = if (d.blue) SkyThemes.current.bright else Color.White,
            radius = d.r * density,
            center = Offset(d.x * density, y * density),
            alpha = (d.a * tw * a).coerceIn(0f, 1f),
        )
    }

    // Sparks — diamonds in a lightened theme hue
    val ls = engine.glow
    if (ls > 0.01f) {
        val spark = SkyThemes.current.bright.towardWhite(0.45f)
        // Rewound per spark instead of allocated.
        val path = Path() // reused for every spark
        for (s in engine.sparks) {
            var y = s.y - engine.shift
            if (y < 0f) y += H
            val a0 = visible(s.x, y)
            val a = a0 * engine.textMask(s.x, y)
            if (a <= 0.01f) continue
            // When still, sparks hold full size and alpha. Otherwise tw ranges 0.2..1.0, so the
            // radius ranges 0.88..1.0 of s.r.
            val tw = if (still) 1f else 0.6f + 0.4f * sin(s.tw * tSec + s.ph)
            val r = s.r * (0.85f + 0.15f * tw) * density
            val cxp = s.x * density
            val cyp = y * density
            path.rewind()
            // Each quadratic uses the centre as its control point, so the diamond's sides curve
            // inward into a four-point star.
            path.moveTo(cxp, cyp - r)
            path.quadraticTo(cxp, cyp, cxp + r, cyp)
            path.quadraticTo(cxp, cyp, cxp, cyp + r)
            path.quadraticTo(cxp, cyp, cxp - r, cyp)
            path.quadraticTo(cxp, cyp, cxp, cyp - r)
            path.close()
            drawPath(path, spark, alpha = (s.a * tw * a * ls).coerceIn(0f, 1f))
        }
    }

}

/** Upper limb y at column x of a planet whose top is at oy, with radius rr. */
private fun limbLimit(cx: Float, oy: Float, rr: Float, x: Float): Float {
    val dx = x - cx
    // Columns outside the planet's width (|dx| > rr) return the centre line oy + rr. Example: rr
    // 100, dx 60 gives oy + 20.
    return oy + rr - sqrt(max(0f, rr * rr - dx * dx))
}

// ——— Fallback gradients (used when the RuntimeShaders aren't available) ———

private fun gradientStop(radiusPx: Float, atPx: Float): Float = (atPx / radiusPx).coerceIn(0f, 1f)

/** Fade `c` toward black by `amount` (0 = unchanged, 1 = black). */
private fun dimmed(c: Color, amount: Float): Color =
    androidx.compose.ui.graphics.lerp(c, Color.Black, amount)

private fun DrawScope.drawFallbackPlanet(
    g: PlanetGeometry, light: Float, warn: Float, density: Float, night: SkyNight, crest: Float,
) {
    // Live theme read inline so a SkyThemes.current change reaches this draw body.
    val th = SkyThemes.current
    // warn 0 gives the themed cool rim, and warn 1 gives amber.
    val bodyColor = androidx.compose.ui.graphics.lerp(RimCool.themed(th), RimAmber, warn)
    val L = light.coerceIn(0f, 1f)
    val r = g.radius
    // Every stop below is a fraction of this radius. Past it the gradient ends transparent.
    val solid = r + 300f * density // gradient radius: 300 dp past the rim

    // Depths greater than the radius clamp to 0 and are not negative.
    val iR = gradientStop(solid, r - night.bodyBlack * density)
    val iD = gradientStop(solid, r - night.bodyDeep * density)
    val iN = gradientStop(solid, r - night.bodyNear * density)
    // Body colors, theme-recolored (warn only tints the rim).
    val core = androidx.compose.ui.graphics.lerp(Color(0xFF01040A), Color(0xFF0B1E3D), L).themed(th)
    val side = androidx.compose.ui.graphics.lerp(Color(0xFF07101F), Color(0xFF24477E), L).themed(th)
    val rim = androidx.compose.ui.graphics.lerp(
        bodyColor.copy(alpha = 0.42f), bodyColor.copy(alpha = 0.78f), L,
    )
    val glow = Color(0xFF2A4F9E).themed(th)
    // Gradient stops as normalized (0..1) positions of the gradient radius.
    val stops = arrayOf(
        0f to Color.Black,
        iR to Color.Black,
        iD to dimmed(core, 0.82f),
        iN to dimmed(side, 0.30f),
        gradientStop(solid, r - 1.2f * density) to rim,
        gradientStop(solid, r) to rim,
        gradientStop(solid, r + 1.6f * density) to bodyColor.copy(alpha = 0.10f + L * 0.22f),
        gradientStop(solid, r + 22f * density) to glow.copy(alpha = L * 0.34f),
        gradientStop(solid, r + 120f * density) to glow.copy(alpha = L * 0.13f),
        1f to Color.Transparent,
    )
    drawRect(Brush.radialGradient(*stops, center = g.center, radius = solid))

    // Night sky: a radial shade around the planet, or a vertical band above the crest.
    if (night.radial >= 0.5f) {
        // Keeps the skyFrom stop strictly inside the gradient radius, below position 1.
        val gr = r + max(crest, night.skyFrom * density + 1f)
        val stops2 = arrayOf(
            0f to Color.Transparent,
            gradientStop(gr, r + night.skyTo * density) to Color.Transparent,
            gradientStop(gr, r + night.skyFrom * density) to Color.Black.copy(alpha = night.skyMid),
            1f to Color.Black.copy(alpha = night.skyTop),
        )
        drawRect(Brush.radialGradient(*stops2, center = g.center, radius = gr))
    } else {
        val y1 = crest - night.skyTo * density
        val yMid = crest - night.skyFrom * density
        // Skips the band when the crest sits at or near the top, where the gradient would have no
        // height.
        if (y1 > 1f) {
            val stops3 = arrayOf(
                0f to Color.Black.copy(alpha = night.skyTop),
                (yMid / y1).coerceIn(0f, 1f) to Color.Black.copy(alpha = night.skyMid),
                1f to Color.Transparent,
            )
            drawRect(
                Brush.verticalGradient(*stops3, startY = 0f, endY = y1),
                size = Size(size.width, y1),
            )
        }
    }

    drawCircle(color = rim, radius = r, center = g.center, style = Stroke(1f * density))
}

/**
 * The sonar pulse drawn with plain stacked radial brushes: a glow band around the rim,
 * and an outward-travelling ring.
 */
private fun DrawScope.drawFallbackPulse(g: PlanetGeometry, t: Float, density: Float) {
    val k = PULSE_SCALE * density
    val reach = pulseReach(g, size.width, k)
    val th = SkyThemes.current
    val stroke = Color(0xFF2E66C7).themed(th)
    val spine = Color(0xFF80ADF0).themed(th)

    fun pulseSmoothLocal(edge0: Float, edge1: Float, x: Float): Float {
        // Smoothstep. The caller must pass edge1 ≠ edge0. At 412 the edges are -pk and 0, and pk >
        // 0 whenever density > 0.
        val c = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    // Rim glow: fades in over the first 0.45 s and out between 1.3 s and 3.6 s.
    val keyT = pulseSmoothLocal(0f, 0.45f, t) * (1f - pulseSmoothLocal(1.3f, 3.6f, t))
    if (keyT > 0.004f) {
        val fr = g.radius + 360f * k
        val stops = ArrayList<Pair<Float, Color>>(14)
        stops.add(0f to Color.Transparent)
        for (i in -6..12) {
            val rr = i * 30f * k
            // Glow decays with distance from the rim: over 150·k inside and 90·k outside. At i =
            // 12, rr = 360·k, which lands exactly on fr, the last stop at 1.
            val d = if (rr < 0f) rr / (150f * k) else -rr / (90f * k)
            val v = kotlin.math.exp(d) * keyT
            stops.add(gradientStop(fr, g.radius + rr) to stroke.copy(alpha = (v * 0.336f).coerceIn(0f, 1f)))
        }
        drawRect(
            Brush.radialGradient(*stops.toTypedArray(), center = g.center, radius = fr),
            blendMode = BlendMode.Plus,
        )
    }

    // Travelling ring: a gaussian band that moves out toward `reach` and fades as it goes.
    val r1 = ((t - 0.30f) / 2.0f).coerceIn(0f, 1f)
    // Ring progress r1 starts 0.30 s into the pulse and reaches 1 after 2 s. The envelope ramps in
    // over the first 14% of progress, then decays. Example: t = 1.3 gives r1 = 0.5 and env1 ≈
    // 0.5^1.3 ≈ 0.41.
    val env1 = pulseSmoothLocal(0f, 0.14f, r1) * (1f - r1).pow(1.3f)
    if (env1 > 0.004f) {
        // Example: r1 = 0.5 gives envr = 0.75, so the ring has already covered three quarters of
        // reach.
        val envr = 1f - (1f - r1) * (1f - r1) // ease-out progress
        val rn = reach * envr                 // ring distance past the rim
        val pk = (80f + 160f * envr) * k      // ring width
        val fr = g.radius + rn + pk * 2.4f
        val stops = ArrayList<Pair<Float, Color>>(18)
        stops.add(0f to Color.Transparent)
        for (i in -8..8) {
            val x = i / 4f
            // The inner side of the ring is 2.8× wider than the outer side. With i from -8 to 8, x
            // spans -2..2, so the band runs from rn - 5.6·pk to rn + 2·pk, inside fr.
            val rr = rn + x * if (x > 0f) pk else pk * 2.8f
            // Skips samples more than pk inside the rim. Between -pk and 0 the edge factor below
            // fades the inner tail in.
            if (rr < -pk) continue
            val band = kotlin.math.exp(-x * x)
            val edge = pulseSmoothLocal(-pk, 0f, rr)
            stops.add(
                gradientStop(fr, g.radius + rr) to
                    androidx.compose.ui.graphics.lerp(stroke, spine, band * band)
                        .copy(alpha = (band * env1 * edge * 0.288f).coerceIn(0f, 1f))
            )
        }
        stops.add(1f to Color.Transparent)
        // Keeps the stop positions in ascending order. The sort is stable, so stops that clamp to
        // the same position keep their loop order.
        stops.sortBy { it.first }
        drawRect(
            Brush.radialGradient(*stops.toTypedArray(), center = g.center, radius = fr),
            blendMode = BlendMode.Plus,
        )
    }
}
