/*
 * Shared building blocks for the app's screens: buttons, the main capsule, a VPN status chip with
 * a live session timer, a fade-edge modifier for scrolling content, and a bottom sheet with sheet
 * rows and titles. Most pieces use a pill shape (RoundedCornerShape(50)) and apply clip, then
 * background, then border, then clickable, so the fill, outline and ripple share one outline. The
 * bottom sheet is a full-window Dialog whose drag offset lives in one float state, read by the
 * offset, updated by the draggable, and handed to dismissOrResetDrag when a drag ends. Default
 * trailing and grab slots come from SkyKitSlots.
 */
package cloud.raldaza.app.ui.screen

import android.os.SystemClock
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cloud.raldaza.app.R
import cloud.raldaza.app.ui.theme.SkyActionBottom
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySheet
import cloud.raldaza.app.ui.theme.SkySurface
import cloud.raldaza.app.ui.theme.SkySurface2
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyAccentWash
import cloud.raldaza.app.ui.theme.skyActionLine
import cloud.raldaza.app.ui.theme.skyActionTop
import cloud.raldaza.app.ui.theme.skyAmber
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle
import cloud.raldaza.app.ui.theme.skyInk
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.theme.skySheetScrim
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Общие детали экранов: кнопки, капсула, лист, строки, статус.
// Лямбды-слоты без захвата лежат в `SkyKitSlots`.

/** Высота «небесного» блока главной (заголовок, медаль, факты). */
val SkyBlockHeight: Dp = 132.dp

// Полоска-ручка листа.
@Composable
fun SheetGrab() {
    // Padding comes before size, so the tappable box is 36×20 dp but only the inner 36×4 dp bar is
    // clipped and painted; a 50 percent corner radius on a 4 dp height gives fully rounded 2 dp
    // ends.
    Box(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 6.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(RoundedCornerShape(50))
            .background(skyLineStrong),
    )
}

// Шеврон строки, ведущей дальше.
@Composable
fun RowChevron() {
    // With contentDescription null the chevron is decorative, and accessibility services read only
    // the row's own text.
    Icon(
        painter = painterResource(R.drawable.ic_line_right),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = skyFgSubtle,
    )
}

// Главная кнопка: заливка цветом действия.
@Composable
fun SkyPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
) {
    // One shape instance serves both clip and border, so the gradient fill and its 1 dp outline
    // follow the same pill.
    val shape = RoundedCornerShape(50)
    // Clickable is placed after clip, so the ripple stays inside the pill, and the horizontal
    // padding comes last, so the whole padded area is tappable.
    Box(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(skyActionTop, SkyActionBottom)))
            .border(1.dp, skyActionLine, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = skyInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// Второстепенная кнопка: контур, необязательная иконка слева.
@Composable
fun SkyGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    enabled: Boolean = true,
    height: Dp = 52.dp,
) {
    val shape = RoundedCornerShape(50)
    // One colour drives both icon tint and text, so disabling dims them together;
    // clickable(enabled = enabled) is what actually blocks taps.
    val ink = if (enabled) SkyFg else skyFgSubtle
    Row(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(SkySurface2)
            .border(1.dp, skyLineStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(modifier = Modifier.weight(1f, fill = false))
        // With no icon, the 8 dp gap is skipped as well, so the text carries no leftover offset.
        if (iconRes != null) {
            Icon(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Spacer(modifier = Modifier.weight(1f, fill = false))
    }
}

// Маленький крутящийся индикатор в строку текста.
@Composable
fun InlineSpinner(color: Color) {
    // A full turn takes 900 ms with linear easing, so the arc spins at a steady 0.4 degrees per
    // millisecond and restarts with no visible jump at 360.
    val transition = rememberInfiniteTransition(label = "inline_spinner")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "inline_spinner_angle",
    )
    Canvas(modifier = Modifier.size(16.dp)) {
        val stroke = 2.dp.toPx()
        // The radius leaves one stroke width of margin: at density 2 the 16 dp canvas is 32 px,
        // the stroke is 4 px, r = 16 − 4 = 12 px, and the centred stroke reaches 14 px, inside the
        // canvas.
        val r = size.minDimension / 2f - stroke
        // A full circle at 20 percent alpha draws the faint track, and the 90 degree arc below
        // rotates over it by the animated angle.
        drawCircle(color.copy(alpha = 0.2f), radius = r, style = Stroke(stroke))
        drawArc(
            color = color,
            startAngle = angle,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(center.x - r, center.y - r),
            size = Size(r * 2f, r * 2f),
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

/**
 * Главная капсула экрана: заголовок и подпись. GO — заливка действием, CANCEL и QUIET — тихая
 * поверхность, DISABLED — приглушённый текст. Клик доходит до [onClick] при любом виде.
 * [progressFraction] (0..1) заливает капсулу слева.
 */
@Composable
fun MainCapsule(
    kind: CapsuleKind,
    title: String,
    subtext: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    progressFraction: (() -> Float)? = null,
) {
    val shape = RoundedCornerShape(50)
    val go = kind == CapsuleKind.GO
    // For every kind except GO, the gradient runs between the same colour twice, so it paints a
    // flat fill with the same Brush type.
    val fill = if (go) Brush.verticalGradient(listOf(skyActionTop, SkyActionBottom))
    else Brush.verticalGradient(listOf(SkySurface2, SkySurface2))
    // CANCEL and QUIET fall to else and share SkyFg; only GO and DISABLED get their own ink.
    val ink = when (kind) {
        CapsuleKind.GO -> skyInk
        CapsuleKind.DISABLED -> skyFgSubtle
        else -> SkyFg
    }
    // Clickable has no enabled flag, so even DISABLED still forwards taps to onClick, and the
    // caller must ignore them.
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, if (go) skyActionLine else skyLineStrong, shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The progress layer is drawn before the Column, so it sits under the text; clamping turns
        // 1.3 into full width and −0.2 into none.
        if (progressFraction != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .fillMaxWidth(progressFraction().coerceIn(0f, 1f))
                    .background(skyAccentWash),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // An empty subtext leaves a single centred line; tabular figures ("tnum") keep the
            // digits' widths equal, so changing numbers do not shift the text.
            if (subtext.isNotEmpty()) {
                Text(
                    subtext,
                    color = ink.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

// Статус VPN: точка, слово и, когда включён, время сессии.
@Composable
fun VpnStatusChip(phase: HomePhase, sessionStartedAtRealtime: Long?, modifier: Modifier = Modifier) {
    // The remembered clock starts at the moment of first composition, so it gives a correct
    // elapsed time before the first tick.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Таймер тикает раз в секунду, только пока сессия идёт.
    LaunchedEffect(phase, sessionStartedAtRealtime) {
        // The loop tests keys captured at launch, which cannot change inside one run: it either
        // does nothing or ticks until the effect is cancelled by a key change or by leaving
        // composition.
        while (phase == HomePhase.ON && sessionStartedAtRealtime != null) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1000L)
        }
    }
    // Used as a value, the when must cover all four HomePhase values, so adding a phase forces a
    // new label and dot colour here.
    val (label, dot) = when (phase) {
        HomePhase.OFF -> "Выключен" to skyFgSubtle
        HomePhase.CONNECTING -> "Подключение" to skyAccent
        HomePhase.ON -> "Включён" to skyOk
        HomePhase.RECONNECTING -> "Восстановление" to skyAmber
    }
    // A timer appears only in ON with a known start; 3,725,000 ms after the start it renders
    // "1:02:05".
    val timer = sessionStartedAtRealtime?.takeIf { phase == HomePhase.ON }
        ?.let { sessionClock(now.longValue - it) }
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(50))
            .background(SkySurface)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (timer != null) "$label · $timer" else label,
            color = SkyFg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** Длительность как «м:сс» или «ч:мм:сс»; отрицательная считается нулём. */
private fun sessionClock(ms: Long): String {
    // Worked example: 3,725,000 ms gives s = 3725, h = 1, m = 62 % 60 = 2, seconds 5, so
    // "1:02:05"; 65,000 ms gives h = 0 and "1:05"; negative input gives "0:00".
    val s = ms.coerceAtLeast(0L) / 1000L
    val h = s / 3600L
    val m = s / 60L % 60L
    return if (h > 0) "%d:%02d:%02d".format(h, m, s % 60L) else "%d:%02d".format(m, s % 60L)
}

/** Прозрачные края прокрутки: [top] сверху и [bottom] снизу содержимое растворяется. */
fun Modifier.fadeEdges(top: Dp, bottom: Dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The Offscreen layer set above lets the DstIn mask below erase only this content, not
        // whatever lies behind it.
        drawContent()
        // A floor of 1 px avoids dividing by zero when the layout has no height yet.
        val h = size.height.coerceAtLeast(1f)
        // At 3× density a 24 dp fade on a 720 px box gives t = 72 / 720 = 0.1; capping t and b at
        // 0.5 keeps t ≤ 1 − b, so the gradient stops stay in order.
        val t = (top.toPx() / h).coerceIn(0f, 0.5f)
        val b = (bottom.toPx() / h).coerceIn(0f, 0.5f)
        // DstIn keeps the content only where the mask is opaque: the black middle band shows
        // fully, and the transparent ends fade it out.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                t to Color.Black,
                1f - b to Color.Black,
                1f to Color.Transparent,
            ),
            blendMode = BlendMode.DstIn,
        )
    }

/**
 * Нижний лист поверх всего окна: затемнение, ручка [grab] и содержимое. Закрывается тапом по
 * затемнению, «назад» (окно диалога) и свайпом вниз (см. [dismissOrResetDrag]).
 */
@Composable
fun SkyBottomSheet(
    onDismiss: () -> Unit,
    grab: @Composable () -> Unit = SkyKitSlots.sheetGrab,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With the platform width off and decorFitsSystemWindows false, the Dialog fills the whole
    // window under the system bars, and onDismissRequest handles back presses.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Downward drag in pixels, never negative, shared by the offset, the drag handler and
        // dismissOrResetDrag; it lives inside the Dialog content, so each showing starts at 0.
        val dragged = remember { mutableFloatStateOf(0f) }
        // The scrim has no indication, so tapping outside dismisses without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(skySheetScrim)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The lambda offset reads the drag at layout time, so dragging moves the sheet without
            // recomposing it. Because offset comes before clip and background, the rounded surface
            // moves as one piece. The drag delta is clamped at 0: with dragged 30 and dy −50 the
            // sheet rests at 0 instead of rising. navigationBarsPadding sits inside the
            // background, so the sheet colour extends under the navigation bar.
            Column(
                modifier = Modifier
                    .offset { IntOffset(0, dragged.floatValue.roundToInt()) }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(SkySheet)
                    // Поглощает тапы, чтобы они не закрывали лист.
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .draggable(
                        state = rememberDraggableState { dy -> dragged.floatValue = (dragged.floatValue + dy).coerceAtLeast(0f) },
                        orientation = Orientation.Vertical,
                        onDragStopped = { velocity -> dismissOrResetDrag(velocity, onDismiss, dragged) },
                    )
                    .navigationBarsPadding()
                    .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The grab is drawn first, so it always sits centred above the caller's content.
                grab()
                content()
            }
        }
    }
}

// Заголовок листа с подзаголовком и хвостовым слотом.
@Composable
fun SheetTitle(
    title: String,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = SkyKitSlots.sheetTitleTrailing,
) {
    // The weighted Column takes whatever width the trailing slot leaves, so long titles end in an
    // ellipsis instead of pushing the trailing content out.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SkyFg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only null hides the subtitle; an empty string still adds an empty Text.
            if (subtitle != null) {
                Text(subtitle, color = skyFgMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing()
    }
}

// Строка листа: текст, нажатие и хвостовой слот (например, шеврон).
@Composable
fun SheetRow(
    text: String,
    onClick: () -> Unit,
    color: Color = SkyFg,
    trailing: @Composable RowScope.() -> Unit = SkyKitSlots.sheetRowTrailing,
) {
    // heightIn keeps rows at least 48 dp tall for touch; clip comes before clickable, so the
    // ripple has rounded 12 dp corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text fills the row and pushes the trailing slot to the end edge.
        Text(text, modifier = Modifier.weight(1f), color = color, fontSize = 16.sp, maxLines = 1)
        trailing()
    }
}
