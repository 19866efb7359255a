/*
 * Renders the connection details screen from one VpnUiState snapshot: a header with a back button
 * and status chip, a scrolling column of live rates, an optional download trace, connection facts
 * and a server-info link, and a bottom capsule that starts the speed test. Data flows one way: the
 * caller passes state and callbacks, and the screen derives the selected subscription/server pair,
 * caption texts and test progress locally. Only two values are local state: the animated progress
 * fraction that fills the capsule, and the flag that opens the server details sheet. Private
 * helpers turn rates, byte totals and test phases into comma-decimal strings.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cloud.raldaza.app.R
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.ui.SpeedUnit
import cloud.raldaza.app.ui.mbpsToBytesPerSecond
import cloud.raldaza.app.ui.scaleRate
import cloud.raldaza.app.ui.sky.SkyTextMask
import cloud.raldaza.app.ui.sky.skyText
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle
import cloud.raldaza.app.ui.viewmodel.SpeedTestState
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import cloud.raldaza.app.ui.viewmodel.serverPingKeys

import java.util.Locale

/**
 * Length of each progress tween: every time progress rises, the capsule fill moves linearly to the
 * new value over 260 ms.
 */
private const val SPEED_PROGRESS_SMOOTH_MS = 260

// Экран подробностей подключения: текущая скорость, факты о соединении и замер скорости.
@Composable
fun ConnectionDetailsScreen(
    uiState: VpnUiState,
    metrics: HomeMetrics,
    textMask: SkyTextMask,
    onBack: () -> Unit,
    onRecheckPing: () -> Unit,
    onPingSelected: () -> Unit,
    onRunSpeedTest: () -> Unit,
    onDebugServer: (Subscription, ServerConfig) -> Unit,
    onShowServerConfig: (Subscription, ServerConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition because the capsule's onClick lambda is not composable and cannot
    // read a CompositionLocal itself.
    val haptic = LocalHapticFeedback.current
    val phase = homePhase(uiState)
    // `on` gates the live rates, the exit IP fact, the ping action and whether the capsule reacts
    // at all.
    val on = phase == HomePhase.ON
    val (selName, selDetail) = selectedServerLabel(uiState)

    // Чей сервер выбран — нужен info-листу и подзаголовку.
    val selectedKey = uiState.selectedServerKey
    // Keyed on the subscription list and the selected key, so the search reruns only when one of
    // them changes. It returns the first subscription whose ping keys contain the key, paired with
    // the server at the same index. The result is null when nothing is selected or no subscription
    // matches.
    val selectedSub = remember(uiState.subscriptions, selectedKey) {
        selectedKey?.let { key ->
            uiState.subscriptions.firstNotNullOfOrNull { sub ->
                val i = serverPingKeys(sub).indexOf(key)
                // The index found in serverPingKeys(sub) is used directly into sub.servers, so the
                // two lists are read as index-aligned.
                if (i >= 0) sub to sub.servers[i] else null
            }
        }
    }

    val test = uiState.speedTest
    // The caption pair is used twice: in the result block below the list, and as the capsule
    // subtext while a test runs.
    val (capTitle, capValue) = speedTestCaption(test, on, uiState.speedUnit)
    // True only after a finished test, either DONE or FAILED. It also grows the column's bottom
    // padding from 8dp to 58dp so the result block does not cover the list.
    val showMetrics = test.status == SpeedTestState.Status.DONE ||
        test.status == SpeedTestState.Status.FAILED
    val running = test.isRunning
    // Progress is computed only while running. Otherwise it is 0, which the effect below turns
    // into a snap back to empty.
    val progress = if (running) speedTestProgress(test) else 0f
    // Плавный прогресс замера для заливки кнопки.
    val progressFraction = remember { Animatable(0f) }
    // Restarts on every change of running or progress. When stopped, the fill snaps to 0 so the
    // next run starts empty. While running, it only animates forward, so a lower value is ignored
    // and the fill never moves backwards.
    LaunchedEffect(running, progress) {
        if (!running) {
            progressFraction.snapTo(0f)
        } else if (progress > progressFraction.value) {
            progressFraction.animateTo(
                targetValue = progress,
                animationSpec = tween(SPEED_PROGRESS_SMOOTH_MS, easing = LinearEasing),
            )
        }
    }

    var showServerDetails by remember { mutableStateOf(false) }
    // The sheet needs both the flag and a resolved subscription/server pair. Closing it resets
    // only the flag.
    if (showServerDetails && selectedSub != null) {
        ServerDetailsSheetFor(
            uiState = uiState,
            subscription = selectedSub.first,
            server = selectedSub.second,
            onDebug = onDebugServer,
            onShowConfig = onShowServerConfig,
            onDismiss = { showServerDetails = false },
        )
    }

    // A single Box layers the header, the scrolling column, the result block and the capsule. The
    // column's top and bottom padding keep its content clear of the header and the bottom layers.
    Box(modifier = modifier.fillMaxSize()) {
        // Шапка
        Row(
            modifier = Modifier
                .padding(top = metrics.top)
                .fillMaxWidth()
                .height(52.dp)
                .padding(start = 6.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onBack)
                    .skyText(textMask, "d_back"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_line_left),
                    contentDescription = "Назад",
                    modifier = Modifier.size(22.dp),
                    tint = skyFgMuted,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // The chip gets the session start timestamp in addition to the phase.
            VpnStatusChip(phase, uiState.sessionStartedAtRealtime, Modifier.skyText(textMask, "d_status"))
        }

        // Заголовок, метрики, таблица
        Column(
            modifier = Modifier
                .padding(
                    top = metrics.detailsCrest + 30.dp,
                    bottom = metrics.capsuleBottom + 60.dp + if (showMetrics) 58.dp else 8.dp,
                )
                .fillMaxSize()
                .fadeEdges(10.dp, 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // The name part appears only when selectedServerLabel returns one. The detail part
            // falls back to "Сервер не выбран", and its presence later decides whether ping checks
            // are enabled.
            Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (selName != null) {
                    Text(text = selName, fontSize = 24.sp)
                    Spacer(modifier = Modifier.width(10.dp))
                }
                Text(
                    text = selDetail ?: "Сервер не выбран",
                    color = SkyFg,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 32.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Joins the non-blank subscription title and the expiry label with " · ". For example,
            // title "Main" with no expiry label gives "Main". If both are missing, or no pair is
            // selected, the generic subtitle is used.
            val sub = selectedSub?.first?.let { sub ->
                listOfNotNull(
                    sub.title.takeUnless { it.isBlank() },
                    subscriptionExpiryLabel(sub),
                ).joinToString(" · ").takeUnless { it.isBlank() }
            } ?: "Скорость и подробности подключения"
            Text(
                text = sub,
                modifier = Modifier.padding(top = 2.dp),
                color = skyFgMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )

            // Скорость сейчас: вниз / вверх
            Row(modifier = Modifier.padding(top = 24.dp), verticalAlignment = Alignment.Top) {
                // Rates are passed as null when not ON, so RateNow shows a muted "0,0" instead of
                // stale traffic numbers.
                RateNow(
                    icon = R.drawable.ic_line_arrow_down, label = "Загрузка сейчас",
                    bytesPerSecond = if (on) uiState.traffic.rxBytesPerSecond else null,
                    unit = uiState.speedUnit, small = metrics.narrow,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(16.dp))
                RateNow(
                    icon = R.drawable.ic_line_arrow_up, label = "Отдача сейчас",
                    bytesPerSecond = if (on) uiState.traffic.txBytesPerSecond else null,
                    unit = uiState.speedUnit, small = metrics.narrow,
                    modifier = Modifier.weight(1f),
                )
            }
            // Необязательный график загрузки.
            if (uiState.showTrafficGraph) {
                // Draws rxHistory only; upload history is not plotted. The two captions under it
                // are fixed text at the left and right edges.
                RateTrace(
                    history = uiState.traffic.rxHistory,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .height(52.dp),
                )
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    Text("полминуты назад", color = skyFgSubtle, fontSize = 13.sp)
                    Spacer(modifier = Modifier.weight(1f))
                    Text("сейчас", color = skyFgSubtle, fontSize = 13.sp)
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Факты о подключении
            val selExitInfo = selectedKey?.let { uiState.serverExitInfo[it] }
            // The live exitLocation counts only while ON. Otherwise the stored exit info for the
            // selected key is used, and "Неизвестно" is the last fallback.
            FactRow("Место выхода", (uiState.exitLocation?.takeIf { on } ?: selExitInfo?.location) ?: "Неизвестно")
            // While ON, "Определяем" is shown until exitIp arrives. When off, the row states that
            // the real address is in use.
            FactRow("Адрес для сайтов", if (on) uiState.exitIp ?: "Определяем" else "Ваш настоящий")
            // Prefers the live selected-server ping, then the cached result for the selected key.
            val livePing = uiState.selectedServerPing ?: selectedKey?.let { uiState.pingResults[it] }
            // Separates "pinged with no reply" from "never pinged". If pingResults holds the key
            // but livePing is null, LatencyRow shows "не отвечает".
            val checkedResult = selectedKey != null && uiState.pingResults.containsKey(selectedKey)
            // Any of the three check flags shows the spinner and hides the check button.
            val pinging = uiState.isCheckingConnection || uiState.isPingingSelected || uiState.isRevalidatingPing
            // The check is enabled only with a selected server, no check in progress and a phase
            // other than CONNECTING. When ON it re-checks through the tunnel; otherwise it pings
            // the selected server.
            LatencyRow(
                livePing, checkedResult, pinging, enabled = selDetail != null && !pinging && phase != HomePhase.CONNECTING,
                showWord = !metrics.narrow, onCheck = { if (on) onRecheckPing() else onPingSelected() },
            )
            FactRow("Всего загружено", formatVolume(uiState.traffic.rxTotalBytes))
            FactRow("Всего отдано", formatVolume(uiState.traffic.txTotalBytes))

            // Shown only when the selected pair was found. Tapping sets the flag, and the sheet is
            // composed at the top of this function.
            if (selectedSub != null) {
                // Открывает лист с подробностями сервера.
                Row(
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { showServerDetails = true }
                        .padding(end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(painter = painterResource(R.drawable.ic_line_info), contentDescription = null, modifier = Modifier.size(18.dp), tint = skyAccent)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("О сервере", color = skyAccent, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(painter = painterResource(R.drawable.ic_line_right), contentDescription = null, modifier = Modifier.size(16.dp), tint = skyAccent)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
        }

        // Итог замера над кнопкой.
        if (showMetrics) {
            // Anchored just above the capsule: capsuleBottom, plus 60dp of capsule height, plus a
            // 10dp gap.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        start = 20.dp,
                        end = 20.dp,
                        bottom = metrics.capsuleBottom + 60.dp + 10.dp,
                    )
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = capTitle,
                    color = SkyFg,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    text = capValue,
                    color = skyFgMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
        }

        // Нижняя кнопка в общей форме
        val capsuleKind = when {
            // The capsule is DISABLED when not ON, QUIET while a test runs, and GO otherwise.
            !on -> CapsuleKind.DISABLED
            test.isRunning -> CapsuleKind.QUIET
            else -> CapsuleKind.GO
        }
        // Three titles cover the three cases: running, no finished result yet, and a finished
        // result to repeat.
        val ctaTitle = when {
            running -> "Остановить замер"
            !showMetrics -> "Измерить скорость"
            else -> "Измерить ещё раз"
        }
        val ctaSub = when {
            !on -> "Сначала подключите VPN"
            // While running, the subtext repeats the live caption, for example the phase word
            // "Загрузка" followed by the current rate.
            running -> "$capTitle $capValue"
            else -> "Около 15 секунд, расходует трафик"
        }
        // Taps do nothing unless ON. The same onRunSpeedTest callback fires while a test runs, so
        // stopping is left to the caller. Progress is passed as a lambda, so the animated value is
        // read inside the capsule, and it is null when no test is running.
        MainCapsule(
            kind = capsuleKind,
            title = ctaTitle,
            subtext = ctaSub,
            onClick = {
                if (on) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onRunSpeedTest()
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = metrics.capsuleBottom)
                .fillMaxWidth()
                .height(60.dp),
            progressFraction = if (running) { { progressFraction.value } } else null,
        )
    }
}

// «Скорость сейчас»: подпись сверху, крупное число, единица отдельно.
@Composable
private fun RateNow(
    icon: Int,
    label: String,
    bytesPerSecond: Long?,
    unit: SpeedUnit,
    small: Boolean,
    modifier: Modifier = Modifier,
) {
    // Null input gives a null rate. scaleRate returns a (value, suffix) pair that is split across
    // two texts.
    val rate = bytesPerSecond?.let { scaleRate(it.toDouble(), unit) }
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = skyFgMuted)
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = label, color = skyFgMuted, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 1)
        }
        Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            // With no rate, a subtle "0,0" is shown. The unit text below still uses scaleRate(0.0,
            // unit)'s suffix, so the unit matches the selected SpeedUnit.
            Text(
                text = rate?.let { decimal(it.first) } ?: "0,0",
                color = if (rate != null) SkyFg else skyFgSubtle,
                fontSize = if (small) 30.sp else 36.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 44.sp,
                softWrap = false,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = rate?.second ?: scaleRate(0.0, unit).second,
                modifier = Modifier.padding(bottom = 9.dp),
                color = skyFgMuted,
                fontSize = 14.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// Сглаженная линия истории загрузки.
@Composable
private fun RateTrace(history: List<Long>, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // At least two points are needed to draw a line; fewer leaves the canvas empty.
        if (history.size < 2) return@Canvas
        val stroke = 1.5.dp.toPx()
        val inset = stroke
        // Insets by the stroke width at top and bottom so the line is not clipped at the extremes.
        // The height is clamped to at least 1 px.
        val usableHeight = (size.height - inset * 2f).coerceAtLeast(1f)
        // The vertical scale never drops below 16384, so light traffic stays low instead of
        // filling the full height. For example, a maximum of 4096 peaks at 25% of the usable
        // height.
        val peak = history.max().coerceAtLeast(16384L).toFloat()
        // Spreads the samples across the full width, first at x=0 and last at x=width. For
        // example, 31 samples on 300 px give a 10 px step.
        val step = size.width / (history.size - 1)

        // Y is inverted: 0 maps to the bottom of the usable band and peak to the top. Values are
        // clamped to 0..1.
        fun point(index: Int): Offset {
            val normalized = history[index].toFloat() / peak
            return Offset(index * step, inset + usableHeight - normalized.coerceIn(0f, 1f) * usableHeight)
        }

        val line = Path()
        val first = point(0)
        line.moveTo(first.x, first.y)
        for (index in 1 until history.size) {
            val previous = point(index - 1)
            val current = point(index)
            // Both control points sit at the midpoint x, one at each endpoint's y. This gives flat
            // tangents at every sample, so the curve never bulges above or below its neighbours.
            val controlX = (previous.x + current.x) / 2f
            line.cubicTo(controlX, previous.y, controlX, current.y, current.x, current.y)
        }
        drawPath(line, skyAccent, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// Подпись слева, значение справа.
@Composable
private fun FactRow(label: String, value: String) {
    // Fixed 38dp height. The value takes the remaining width, right-aligned, and is ellipsized.
    Row(modifier = Modifier.height(38.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = skyFgMuted, fontSize = 15.sp, maxLines = 1)
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = SkyFg,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

// Как FactRow, но со спиннером, словом-оценкой и кнопкой «Проверить».
@Composable
private fun LatencyRow(
    valueMs: Long?,
    checked: Boolean,
    checking: Boolean,
    enabled: Boolean,
    showWord: Boolean,
    onCheck: () -> Unit,
) {
    Row(modifier = Modifier.height(38.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = "Скорость ответа", color = skyFgMuted, fontSize = 15.sp, maxLines = 1)
        Spacer(modifier = Modifier.width(12.dp))
        // The fixed 12dp spacer keeps a minimum gap; the weighted one pushes the status and button
        // to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // Branch order matters: checking beats a known value, and a value beats the
        // checked-but-unanswered case. A null value with checked=false means the server was never
        // checked.
        when {
            checking -> {
                InlineSpinner(color = skyAccent)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Проверяем", color = skyFgMuted, fontSize = 15.sp, maxLines = 1)
            }
            valueMs != null -> {
                Text(
                    text = "$valueMs мс", color = SkyFg, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
                if (showWord) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // The word rating from pingWord is hidden on narrow layouts via showWord.
                    Text(text = pingWord(valueMs), color = skyFgMuted, fontSize = 14.sp, maxLines = 1)
                }
            }
            // pingTone(null) supplies the colour used for a missing reply.
            checked -> Text(text = "не отвечает", color = pingTone(null), fontSize = 15.sp, maxLines = 1)
            else -> Text(text = "не проверен", color = skyFgSubtle, fontSize = 15.sp, maxLines = 1)
        }
        // The button is hidden during a check. When disabled, it stays visible in the subtle
        // colour and ignores taps.
        if (!checking) {
            Text(
                text = "Проверить",
                modifier = Modifier
                    .padding(start = 4.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable(enabled = enabled, role = Role.Button, onClick = onCheck)
                    .padding(horizontal = 8.dp, vertical = 9.dp),
                color = if (enabled) skyAccent else skyFgSubtle,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Maps the two phases onto halves of one bar. DOWNLOAD with phaseProgress 0.4 gives 0.2; UPLOAD
 * with 0.4 gives 0.7. Any other status gives 0.
 */
private fun speedTestProgress(test: SpeedTestState): Float = when (test.status) {
    SpeedTestState.Status.DOWNLOAD -> test.phaseProgress * 0.5f
    SpeedTestState.Status.UPLOAD -> 0.5f + test.phaseProgress * 0.5f
    else -> 0f
}

/**
 * Converts Mbps to bytes per second first, so scaleRate can present it in the user's chosen unit.
 */
private fun speedTestCaptionRate(unit: SpeedUnit, mbps: Double): String {
    val (value, suffix) = scaleRate(mbpsToBytesPerSecond(mbps), unit)
    return "${decimal(value)} $suffix"
}

/**
 * Not being ON overrides every status. DONE reports each direction separately, with a
 * per-direction failure text when its measurement is null. All remaining statuses get the idle
 * caption.
 */
private fun speedTestCaption(test: SpeedTestState, on: Boolean, unit: SpeedUnit): Pair<String, String> {
    if (!on) return "Замер скорости через VPN" to "Сначала подключите VPN"
    return when (test.status) {
        SpeedTestState.Status.DOWNLOAD -> "Загрузка" to speedTestCaptionRate(unit, test.liveMbps)
        SpeedTestState.Status.UPLOAD -> "Отдача" to speedTestCaptionRate(unit, test.liveMbps)
        SpeedTestState.Status.DONE -> {
            val down = test.downloadMbps?.let { "Загрузка ${speedTestCaptionRate(unit, it)}" }
                ?: "Загрузку измерить не удалось"
            val up = test.uploadMbps?.let { "Отдача ${speedTestCaptionRate(unit, it)}" }
                ?: "Отдачу измерить не удалось"
            down to up
        }
        SpeedTestState.Status.FAILED -> "Замер не удался" to "Проверьте связь и попробуйте ещё раз"
        else -> "Замер скорости через VPN" to "Около 15 секунд, расходует трафик"
    }
}

/**
 * Formats with one decimal in Locale.US to get a dot, then swaps it for a comma. For example,
 * 3.14159 becomes "3,1".
 */
private fun decimal(value: Double): String = String.format(Locale.US, "%.1f", value).replace('.', ',')

// Байты в единицах с шагом 1024.
private fun formatVolume(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    // Negative totals are clamped to zero before scaling.
    var value = bytes.coerceAtLeast(0L).toDouble()
    var index = 0
    // Divides by 1024 until the value drops below 1024 or the last unit is reached, so very large
    // totals stay in ТБ with a value above 1024.
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    // Plain bytes show as an integer; larger units get one decimal. For example, 1023 gives "1023
    // Б" and 1536 gives "1,5 КБ".
    return if (index == 0) "${value.toLong()} ${units[0]}" else "${decimal(value)} ${units[index]}"
}
