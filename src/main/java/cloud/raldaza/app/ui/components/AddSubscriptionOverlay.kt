/*
 * Shows a full-screen overlay for adding a subscription, driven by the status of an
 * `AddSubscriptionFlow`: nothing when idle, a delayed loader while loading, and a result screen on
 * success or error. The top composable decides visibility and keeps rendering the last non-idle
 * flow so the fade-out still has content. `OverlayResult` runs one effect that vibrates and
 * staggers four `Animatable`s. Those animations feed the canvas helpers, where `drawResultMark`
 * turns a single progress value into a ring plus a check or cross drawn through
 * `drawPolylineProgress`. `overlayScrim` supplies the darkened background behind all of it.
 */
package cloud.raldaza.app.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.ui.drawDither
import cloud.raldaza.app.ui.screen.SkyGhostButton
import cloud.raldaza.app.ui.screen.SkyPrimaryButton
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyInk
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.theme.skyScrimBase
import cloud.raldaza.app.ui.util.pluralCount
import cloud.raldaza.app.ui.viewmodel.AddSubscriptionFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Единый оверлей добавления подписки поверх списка. Показывает лоадер, успех или ошибку
 * в зависимости от [AddSubscriptionFlow.status].
 *
 * Лоадер появляется только спустя [LOADER_DELAY_MS] загрузки. Экраны итога закрываются
 * кликом в любом месте, лоадер — нет.
 */
@Composable
fun AddSubscriptionOverlay(
    flow: AddSubscriptionFlow,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = flow.status
    // True only after the current LOADING period has lasted `LOADER_DELAY_MS`, so short loads
    // never show the loader.
    var loaderDue by remember { mutableStateOf(false) }
    // Keyed on status, so any status change cancels a pending delay. For example, if loading ends
    // at 800 ms, the effect restarts with SUCCESS before `loaderDue` ever becomes true, and the
    // overlay goes straight to the result.
    LaunchedEffect(status) {
        if (status == AddSubscriptionFlow.Status.LOADING) {
            // Hides the loader at the start of every loading period, whatever value was left from
            // before.
            loaderDue = false
            delay(LOADER_DELAY_MS)
            loaderDue = true
        } else {
            loaderDue = false
        }
    }
    // IDLE hides the overlay, LOADING shows it only once the delay has passed, and both result
    // states show it immediately.
    val contentVisible = when (status) {
        AddSubscriptionFlow.Status.IDLE -> false
        AddSubscriptionFlow.Status.LOADING -> loaderDue
        AddSubscriptionFlow.Status.SUCCESS, AddSubscriptionFlow.Status.ERROR -> true
    }
    // Holds the most recent non-idle flow. When status drops to IDLE, the exit fade keeps drawing
    // the previous result instead of an empty box.
    var displayedFlow by remember { mutableStateOf(flow) }
    if (status != AddSubscriptionFlow.Status.IDLE) displayedFlow = flow

    AnimatedVisibility(
        visible = contentVisible,
        modifier = modifier,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(200)),
    ) {
        val f = displayedFlow
        // Covers the whole screen and takes every tap without a ripple, so touches never reach the
        // list underneath. Taps dismiss only when the shown state is not LOADING.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .overlayScrim()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { if (f.status != AddSubscriptionFlow.Status.LOADING) onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            when (f.status) {
                // Reached only if the remembered flow was idle from the first composition, while
                // the overlay is hidden anyway.
                AddSubscriptionFlow.Status.IDLE -> Unit
                AddSubscriptionFlow.Status.LOADING -> OverlayLoader()
                AddSubscriptionFlow.Status.SUCCESS -> {
                    // Builds the subtitle from the title, then " · " and the server count only
                    // when the count is positive, with the separator only if a title precedes it.
                    // A null title with zero servers gives "", and `takeIf` turns that into null,
                    // so `OverlayResult` drops the subtitle line.
                    val sub = buildString {
                        append(f.title.orEmpty())
                        if (f.serverCount > 0) {
                            if (isNotEmpty()) append(" · ")
                            append(
                                pluralCount(
                                    f.serverCount,
                                    "сервер",
                                    "сервера",
                                    "серверов",
                                )
                            )
                        }
                    }.takeIf { it.isNotBlank() }
                    OverlayResult(
                        success = true,
                        title = "Подписка добавлена",
                        subtitle = sub,
                        buttonText = "Супер!",
                        onDismiss = onDismiss,
                    )
                }
                // Falls back to a generic hint when the flow carries no error message.
                AddSubscriptionFlow.Status.ERROR -> OverlayResult(
                    success = false,
                    title = "Не удалось добавить",
                    subtitle = f.message
                        ?: "Проверьте ссылку подписки и попробуйте ещё раз.",
                    buttonText = "Понятно",
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

/** Крутящийся лоадер с подписью, необязательной подстрокой и кнопкой отмены. */
@Composable
fun OverlayLoader(
    label: String = "Добавляем подписку…",
    sublabel: String? = null,
    cancelText: String? = null,
    onCancel: (() -> Unit)? = null,
) {
    // Angle runs linearly from 0 to 360 every 1100 ms and restarts, giving a constant-speed spin.
    val transition = rememberInfiniteTransition(label = "add_overlay_loader")
    val progressAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
        ),
        label = "add_overlay_loader_angle",
    )
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Canvas(Modifier.size(38.dp)) { drawLoader(progressAngle) }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                label,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = skyInk.copy(alpha = 0.86f),
            )
            // Cross-fades whenever the sublabel text changes, so progress updates don't jump.
            if (sublabel != null) {
                AnimatedContent(
                    targetState = sublabel,
                    transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(140)) },
                    label = "overlay_loader_sublabel",
                ) { text ->
                    Text(
                        text,
                        style = MaterialTheme.typography.labelSmall.copy(
                            letterSpacing = 1.2.sp,
                        ),
                        textAlign = TextAlign.Center,
                        color = skyInk.copy(alpha = 0.5f),
                    )
                }
            }
        }
        // The cancel control appears only when both its text and its callback are provided.
        if (cancelText != null && onCancel != null) {
            Text(
                cancelText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = skyInk.copy(alpha = 0.5f),
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 22.dp, vertical = 10.dp),
            )
        }
    }
}

/** Экран итога: анимированная галочка или крестик, заголовок, подзаголовок и кнопки. */
@Composable
fun OverlayResult(
    success: Boolean,
    title: String,
    subtitle: String?,
    buttonText: String,
    onDismiss: () -> Unit,
    secondaryButtonText: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val accent = if (success) skyOk else skyDanger
    val context = LocalContext.current
    // All four animation values start at 0 and are remembered, so recomposition does not reset
    // them.
    val scale = remember { Animatable(0f) }
    val markDraw = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(0f) }
    val buttonAlpha = remember { Animatable(0f) }

    // Keyed on `success`, so the vibration and the entrance animations run when the screen first
    // appears and again if `success` changes.
    LaunchedEffect(success) {
        vibrateResult(context, success)
        // Scale, mark and text animate in parallel in child coroutines. After 600 ms the buttons
        // fade in, by which time the 520 ms mark and 380 ms text animations have finished, so the
        // whole entrance takes about 920 ms.
        launch { scale.animateTo(1f, tween(320, easing = FastOutSlowInEasing)) }
        launch { markDraw.animateTo(1f, tween(520, easing = FastOutSlowInEasing)) }
        launch { textAlpha.animateTo(1f, tween(380, easing = FastOutSlowInEasing)) }
        delay(600L)
        buttonAlpha.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(horizontal = 36.dp),
    ) {
        Canvas(
            Modifier
                .size(104.dp)
                .graphicsLayer {
                    // Maps scale 0..1 to a size of 0.25..1. For example, 0.5 gives 0.625, so the
                    // icon grows from a quarter size instead of from nothing.
                    val s = 0.25f + 0.75f * scale.value
                    scaleX = s
                    scaleY = s
                    alpha = scale.value.coerceIn(0f, 1f)
                },
        ) {
            drawResultMark(markDraw, accent, success)
        }

        Spacer(Modifier.height(26.dp))

        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            color = skyInk,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.graphicsLayer {
                alpha = textAlpha.value
                // Slides the text up as it fades in. At alpha 0.5 it sits 11 dp below its final
                // place.
                translationY = (1f - textAlpha.value) * 22.dp.toPx()
            },
        )

        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
                color = skyFgMuted,
                modifier = Modifier.graphicsLayer {
                    alpha = textAlpha.value
                    translationY = (1f - textAlpha.value) * 22.dp.toPx()
                },
            )
        }

        Spacer(Modifier.height(30.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.graphicsLayer {
                alpha = buttonAlpha.value
                // Buttons rise by a shorter 14 dp while fading in, after the text has settled.
                translationY = (1f - buttonAlpha.value) * 14.dp.toPx()
            },
        ) {
            // The secondary button is shown only with both a label and a callback, and it sits
            // left of the primary one.
            if (secondaryButtonText != null && onSecondary != null) {
                SkyGhostButton(secondaryButtonText, onSecondary, height = 48.dp)
            }
            SkyPrimaryButton(buttonText, onDismiss, height = 48.dp)
        }
    }
}

private const val LOADER_DELAY_MS = 1200L

/**
 * Picks the device vibrator: through `VibratorManager` on Android 12 and later, through the
 * deprecated vibrator service on older versions. It returns silently when neither is available.
 */
fun vibrateResult(context: Context, success: Boolean) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return
    // Any exception thrown by `vibrate` is discarded, so a haptics failure never reaches the
    // composable that called it.
    runCatching {
        // On Android 8 and later it uses `VibrationEffect`. Success gives one 220 ms pulse.
        // Failure gives a waveform of 0 ms wait, 55 on, 90 off, 55 on, which is two short buzzes,
        // and -1 means no repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                if (success) {
                    VibrationEffect.createOneShot(220, VibrationEffect.DEFAULT_AMPLITUDE)
                } else {
                    VibrationEffect.createWaveform(longArrayOf(0, 55, 90, 55), -1)
                },
            )
        } else if (success) {
            // Before Android 8 the same patterns go through the deprecated overloads.
            @Suppress("DEPRECATION") vibrator.vibrate(220)
        } else {
            @Suppress("DEPRECATION") vibrator.vibrate(longArrayOf(0, 55, 90, 55), -1)
        }
    }
}

/** Затемнение фона с более плотным радиальным пятном в центре. */
fun Modifier.overlayScrim(
    islandScale: Float = 0.78f,
    scrimAlpha: Float = 0.72f,
): Modifier = drawBehind {
    // A uniform dim layer first, then a denser radial spot on top of it, fading to transparent at
    // its edge.
    drawRect(skyScrimBase.copy(alpha = scrimAlpha))
    // The spot's size follows the shorter side. A 400 px wide portrait screen with the default
    // 0.78 gives a radius of 312 px.
    val radius = size.minDimension * islandScale
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to skyScrimBase.copy(alpha = 0.94f),
            0.55f to skyScrimBase.copy(alpha = 0.8f),
            1.0f to Color.Transparent,
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
    // Dither is drawn last, over both layers.
    drawDither()
}

/**
 * Draws a faint full track ring with an 85° bright arc whose start follows the animated angle.
 */
private fun DrawScope.drawLoader(angle: Float) {
    val stroke = 3.dp.toPx()
    // The radius is inset by the stroke width so the stroke stays inside the canvas. With 38 dp
    // and a 3 dp stroke, r is 16 dp, and the outer stroke edge reaches 17.5 dp of the 19 dp
    // half-size.
    val r = size.minDimension / 2f - stroke
    val center = Offset(size.width / 2f, size.height / 2f)
    drawCircle(
        color = skyInk.copy(alpha = 0.16f),
        radius = r,
        center = center,
        style = Stroke(width = stroke),
    )
    // Compose measures angles clockwise from 3 o'clock, so the start angle rotates the arc around
    // the ring.
    drawArc(
        color = skyInk.copy(alpha = 0.9f),
        startAngle = angle,
        sweepAngle = 85f,
        useCenter = false,
        topLeft = Offset(center.x - r, center.y - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

private fun DrawScope.drawResultMark(
    markDraw: Animatable<Float, AnimationVector1D>,
    color: Color,
    success: Boolean,
) {
    val stroke = 4.dp.toPx()
    val r = size.minDimension / 2f - stroke
    val center = Offset(size.width / 2f, size.height / 2f)
    // Faint filled disc behind the ring in the accent color.
    drawCircle(color.copy(alpha = 0.1f), radius = r, center = center)

    // The ring sweeps clockwise from 12 o'clock in step with the same progress value.
    val ring = markDraw.value.coerceIn(0f, 1f)
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = ring * 360f,
        useCenter = false,
        topLeft = Offset(center.x - r, center.y - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )

    // The mark waits until progress passes 0.3, then rescales the rest to 0..1. For example, 0.65
    // maps to 0.5, so the mark starts while the ring is still closing.
    val mark = ((markDraw.value - 0.3f) / 0.7f).coerceIn(0f, 1f)
    val markStroke = 5.dp.toPx()
    val w = size.width
    val h = size.height

    // Check points are fractions of the canvas, so the mark scales with the 104 dp size.
    if (success) {
        drawPolylineProgress(
            points = listOf(
                Offset(w * 0.30f, h * 0.53f),
                Offset(w * 0.45f, h * 0.67f),
                Offset(w * 0.71f, h * 0.37f),
            ),
            progress = mark,
            color = color,
            strokeWidth = markStroke,
        )
    } else {
        // Splits the mark progress in half across the two strokes of the cross. For example, 0.75
        // gives first = 1 (done) and second = 0.5 (halfway).
        val first = (mark * 2f).coerceIn(0f, 1f)
        val second = ((mark * 2f) - 1f).coerceIn(0f, 1f)
        drawPolylineProgress(
            points = listOf(Offset(w * 0.36f, h * 0.36f), Offset(w * 0.64f, h * 0.64f)),
            progress = first,
            color = color,
            strokeWidth = markStroke,
        )
        drawPolylineProgress(
            points = listOf(Offset(w * 0.64f, h * 0.36f), Offset(w * 0.36f, h * 0.64f)),
            progress = second,
            color = color,
            strokeWidth = markStroke,
        )
    }
}

/**
 * Draws the first `progress` fraction of a polyline's total length, measured along its segments.
 */
private fun DrawScope.drawPolylineProgress(
    points: List<Offset>,
    progress: Float,
    color: Color,
    strokeWidth: Float,
) {
    // Draws nothing for zero or negative progress or fewer than two points. A zero total length is
    // also rejected below, so the division by `len` is never reached with 0.
    if (progress <= 0f || points.size < 2) return
    val segments = points.zipWithNext { a, b -> (b - a).getDistance() }
    val total = segments.sum()
    if (total <= 0f) return
    // Length still to draw. Whole segments use it up in order.
    var remaining = total * progress.coerceIn(0f, 1f)
    for (i in 0 until points.size - 1) {
        val len = segments[i]
        // Zero-length segments are skipped; they add nothing and would divide by zero.
        if (len <= 0f) continue
        val from = points[i]
        val to = points[i + 1]
        if (remaining >= len) {
            drawLine(color, from, to, strokeWidth, StrokeCap.Round)
            remaining -= len
        } else {
            // Interpolates linearly inside the segment where the drawn length runs out. With
            // segment lengths 10 and 20 and progress 0.5, remaining is 15: the first segment is
            // drawn whole, then t = 5/20 = 0.25 of the second.
            val t = remaining / len
            val partial = Offset(
                x = from.x + (to.x - from.x) * t,
                y = from.y + (to.y - from.y) * t,
            )
            drawLine(color, from, partial, strokeWidth, StrokeCap.Round)
            return
        }
    }
}
