package cloud.raldaza.app.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.random.Random

// Time constant of the light/warn easing, s.
private const val EASE_TAU = 0.6f
// Upward drift of the starfield, dp/s.
private const val DRIFT_DP = 1.2f
// A star fades out within TEXT_PAD dp of a text box and is fully back TEXT_FEATHER dp further out.
private const val TEXT_PAD = 4f
private const val TEXT_FEATHER = 10f
// Star densities, dp² per dot and per spark.
private const val DP2_PER_DOT = 900f
private const val DP2_PER_SPARK = 24000f
// A frame gap longer than this (a stall, a resume) advances time by this much only, s.
private const val MAX_STEP = 0.1f

/**
 * State of the living sky: the clock, the eased [light]/[warn] levers, the sonar pulse and the
 * starfield. [SkyBackground] owns one and drives it with [run].
 *
 * The draw scopes read [planetTick], [skyTick] and [pulseTick] (snapshot state) and everything
 * else as plain fields, so a tick bump is what redraws a layer. All calls come from the main
 * thread. With [reduceMotion] nothing moves: the clock stands, no pulse plays and the levers jump
 * straight to the mode's values.
 */
class SkyEngine(private val reduceMotion: Boolean) {
    var planetTick by mutableIntStateOf(0)
        private set
    var skyTick by mutableIntStateOf(0)
        private set
    var pulseTick by mutableIntStateOf(0)
        private set

    /** Seconds of sky time; it advances only while [run] is running and motion is allowed. */
    var timeSec = 0f
        private set
    var light = 0f
        private set
    var warn = 0f
        private set
    /** Seconds into the sonar pulse, below 0 when none is running. */
    var pulseT = -1f
        private set
    /** Vertical drift of the starfield, dp, kept within 0 until the sky's height. */
    var shift = 0f
        private set
    /** True while the frame loop moves the sky; the stars twinkle only then. */
    var skyMoving = false
        private set
    var dots: List<Star> = emptyList()
        private set
    var sparks: List<Star> = emptyList()
        private set

    /** Spark strength: 0 with the atmosphere off, 1 at full [SkyMode.ON] light. */
    val glow: Float get() = (light / SkyMode.ON.light).coerceIn(0f, 1f)

    // Null until the first mode arrives, which is taken as it stands: no easing and no pulse.
    private var current: SkyMode? = null

    /** Entering [SkyMode.ON] from any other mode fires the sonar pulse. */
    var mode: SkyMode
        get() = current ?: SkyMode.OFF
        set(value) {
            val was = current
            if (value == was) return
            current = value
            if (was == null || reduceMotion) {
                light = value.light
                warn = value.warn
                planetTick++
                skyTick++
            } else if (value == SkyMode.ON) {
                pulseT = 0f
            }
        }

    private var lastNanos = 0L
    private var wDp = 0f
    private var hDp = 0f
    private var boxes: List<Rect> = emptyList()

    /** Before (re)starting [run]: the first frame then steps by zero, and every layer redraws once. */
    fun poke() {
        lastNanos = 0L
        planetTick++
        skyTick++
        pulseTick++
    }

    /** The frame loop. It returns at once with reduced motion, and otherwise runs until cancelled. */
    suspend fun run() {
        if (reduceMotion) return
        skyMoving = true
        try {
            while (true) withFrameNanos(::step)
        } finally {
            // Stopped: the stars hold still, and the draws show that.
            skyMoving = false
            skyTick++
        }
    }

    private fun step(now: Long) {
        val dt = if (lastNanos == 0L) 0f else ((now - lastNanos) / 1e9f).coerceIn(0f, MAX_STEP)
        lastNanos = now
        timeSec += dt
        val target = mode
        val k = 1f - exp(-dt / EASE_TAU)
        light += (target.light - light) * k
        warn += (target.warn - warn) * k
        if (hDp > 0f) shift = (shift + DRIFT_DP * dt) % hDp
        if (pulseT >= 0f) {
            pulseT += dt
            if (pulseT > PULSE_DURATION) pulseT = -1f
            pulseTick++
        }
        planetTick++
        skyTick++
    }

    /** Text boxes in dp of the sky; the stars behind them are masked by [textMask]. */
    fun setTextBoxes(boxes: List<Rect>) {
        this.boxes = boxes
        skyTick++
    }

    /** Crest or night changed: redraw the planet and the stars, even while [run] is not running. */
    fun onGeometryChanged() {
        planetTick++
        skyTick++
    }

    /**
     * Builds the starfield for a sky of wDp × hDp. Called from the draw; a size seen before keeps
     * its stars, and the fixed seed lays out the same sky for the same size.
     */
    fun buildSky(wDp: Float, hDp: Float) {
        if (wDp == this.wDp && hDp == this.hDp) return
        this.wDp = wDp
        this.hDp = hDp
        if (shift >= hDp) shift = 0f
        val rnd = Random(7)
        fun r(from: Float, to: Float) = from + (to - from) * rnd.nextFloat()
        dots = List((wDp * hDp / DP2_PER_DOT).toInt()) {
            Star(
                x = r(0f, wDp), y = r(0f, hDp), r = r(0.35f, 1.1f), a = r(0.3f, 0.9f),
                tw = r(0.4f, 2.0f), ph = r(0f, 2f * PI.toFloat()), blue = rnd.nextFloat() < 0.3f,
            )
        }
        sparks = List((wDp * hDp / DP2_PER_SPARK).toInt()) {
            Star(
                x = r(0f, wDp), y = r(0f, hDp), r = r(2.5f, 4.5f), a = r(0.5f, 0.9f),
                tw = r(0.3f, 1.2f), ph = r(0f, 2f * PI.toFloat()),
            )
        }
    }

    /** 0 on and near the registered text boxes, 1 clear of them; x and y in dp. */
    fun textMask(x: Float, y: Float): Float {
        var m = 1f
        for (b in boxes) {
            val dx = max(max(b.left - x, x - b.right), 0f)
            val dy = max(max(b.top - y, y - b.bottom), 0f)
            m = minOf(m, ((hypot(dx, dy) - TEXT_PAD) / TEXT_FEATHER).coerceIn(0f, 1f))
        }
        return m
    }
}
