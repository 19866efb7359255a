/*
 * Builds the home screen from a VpnUiState snapshot. homePhase reduces the connection state and
 * watchdog flag to one HomePhase, and that phase then drives the sky mode, the medal ring, the
 * capsule label, the server-line slot action and the foot line. HomeScreen layers every piece in
 * one Box and pins most rows to the bottom with offsets from HomeMetrics. When listOpen is true it
 * swaps the notice, sky block, facts, server line and foot line for a mini header and the caller's
 * serverList slot. Every user action leaves through a callback. The only local state is whether
 * the server details sheet is open, and homeNotice picks at most one notice strip by a fixed
 * priority.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalWindowInfo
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
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.ui.components.CircleFlag
import cloud.raldaza.app.ui.sky.SkyMode
import cloud.raldaza.app.ui.sky.SkyTextMask
import cloud.raldaza.app.ui.sky.skyText
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySurface
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyAmber
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.util.flagAssetCode
import cloud.raldaza.app.ui.util.pluralCount
import cloud.raldaza.app.ui.util.splitLeadingFlag
import cloud.raldaza.app.ui.viewmodel.ConnectionState
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import cloud.raldaza.app.ui.viewmodel.serverPingKeys
import cloud.raldaza.app.vpn.net.DeviceNetworkStatus
import kotlinx.coroutines.launch

/** Маска текста неба для экранов, которым её не передают аргументом (настройки). */
val LocalSkyTextMask = staticCompositionLocalOf { SkyTextMask() }

/**
 * Private, so only this file can use these values.
 */
private enum class SlotAction { NONE, AUTO_SELECT, CHECK }

/**
 * A null onClick means the value has no click action.
 */
private class Fact(val value: String, val onClick: (() -> Unit)?)

// Размеры главной по окну и системным отступам.
@Composable
fun rememberHomeMetrics(): HomeMetrics {
    /**
     * The insets, window size and density are all remember keys, so the metrics are rebuilt on
     * rotation, an inset change or a density change. containerSize is in pixels, so with(density)
     * converts width and height to dp before HomeMetrics receives them.
     */
    val density = LocalDensity.current
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val window = LocalWindowInfo.current.containerSize
    return remember(top, bottom, window, density) {
        with(density) { HomeMetrics(top, bottom, window.width.toDp(), window.height.toDp()) }
    }
}

/** Фаза главной: реконнект вотчдога поверх подключения или подключённого туннеля. */
fun homePhase(uiState: VpnUiState): HomePhase = when {
    // The order of the branches is the rule. DISCONNECTED wins even if watchdogReconnecting is
    // still set, and a watchdog reconnect outranks CONNECTING. Every other state falls through to
    // ON.
    uiState.connectionState == ConnectionState.DISCONNECTED -> HomePhase.OFF
    uiState.watchdogReconnecting -> HomePhase.RECONNECTING
    uiState.connectionState == ConnectionState.CONNECTING -> HomePhase.CONNECTING
    else -> HomePhase.ON
}

/**
 * One-to-one mapping. The when is exhaustive, so a new HomePhase value will not compile until it
 * is mapped here.
 */
fun skyMode(phase: HomePhase): SkyMode = when (phase) {
    HomePhase.OFF -> SkyMode.OFF
    HomePhase.CONNECTING -> SkyMode.CONNECTING
    HomePhase.ON -> SkyMode.ON
    HomePhase.RECONNECTING -> SkyMode.RECONNECTING
}

/** Флаг и имя выбранного сервера; (null, null) — сервер не выбран. */
fun selectedServerLabel(uiState: VpnUiState): Pair<String?, String?> {
    // With no selected server this returns (null, null). Otherwise the flag is whatever
    // splitLeadingFlag split off, and the name falls back to the server address when the remaining
    // text is blank, for example a name made only of a flag.
    val server = uiState.selectedServer ?: return null to null
    val (flag, name) = splitLeadingFlag(server.name)
    return flag to name.ifBlank { server.address }
}

// Главный экран: статус, небесный блок, выбранный сервер и капсула подключения. С открытым
// списком ([listOpen]) вместо блока и сервера — список из слота [serverList].
@Composable
fun HomeScreen(
    uiState: VpnUiState,
    updateState: UpdateInfo,
    metrics: HomeMetrics,
    textMask: SkyTextMask,
    apps: Pair<String, String>,
    listOpen: Boolean,
    onListOpenChange: (Boolean) -> Unit,
    onToggleConnection: () -> Unit,
    onConnectAutoSelect: () -> Unit,
    onRecheckPing: () -> Unit,
    onAddSubscription: () -> Unit,
    onShowUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenDetails: () -> Unit,
    onTraceServer: (Subscription, ServerConfig) -> Unit,
    onPreviewServer: (Subscription, ServerConfig) -> Unit,
    serverList: @Composable (Modifier) -> Unit,
) {
    // The phase is computed once per composition and reused by the top bar, the sky block, the
    // slot choice, the foot line and the capsule, so they cannot disagree.
    val phase = homePhase(uiState)
    val haptic = LocalHapticFeedback.current
    // This scope runs hapticPressEffect from the capsule click without delaying
    // onToggleConnection.
    val scope = rememberCoroutineScope()
    val (flag, serverName) = selectedServerLabel(uiState)
    val selectedKey = uiState.selectedServerKey
    // Resolves which subscription and server the selected key belongs to by scanning subscriptions
    // in order and taking the first match. The index found in serverPingKeys(sub) is reused on
    // sub.servers, so the keys must follow server order one to one. The result is null when no key
    // is selected or no subscription contains it. Keying remember on subscriptions and the key
    // reruns the scan only when either changes.
    val selectedSub = remember(uiState.subscriptions, selectedKey) {
        selectedKey?.let { key ->
            uiState.subscriptions.firstNotNullOfOrNull { sub ->
                val i = serverPingKeys(sub).indexOf(key)
                if (i >= 0) sub to sub.servers[i] else null
            }
        }
    }
    // Plain remember, not saveable, so the details sheet does not survive a configuration change.
    var showServerDetails by remember { mutableStateOf(false) }
    // The sheet needs both the flag and a resolved server, because it is given the subscription
    // and server from selectedSub.
    if (showServerDetails && selectedSub != null) {
        ServerDetailsSheetFor(
            uiState, selectedSub.first, selectedSub.second, onTraceServer, onPreviewServer,
            onDismiss = { showServerDetails = false },
        )
    }

    // Children overlap in this Box. Vertical placement comes from each child's alignment and its
    // padding from metrics, not from declaration order. Later children, such as the capsule and
    // action row, draw above earlier ones.
    Box(modifier = Modifier.fillMaxSize()) {
        // Верхняя панель: статус и настройки.
        Row(
            modifier = Modifier
                .padding(top = metrics.top)
                .fillMaxWidth()
                .height(metrics.topBarHeight)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip comes before clickable so the ripple follows the pill shape. Tapping the
            // status chip opens the details screen.
            VpnStatusChip(
                phase, uiState.sessionStartedAtRealtime,
                Modifier.clip(RoundedCornerShape(50)).clickable(role = Role.Button, onClick = onOpenDetails)
                    .skyText(textMask, "h_status"),
            )
            // The weighted spacer takes all free width, pushing the settings label to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                "Настройки",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(role = Role.Button, onClick = onOpenSettings)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .skyText(textMask, "h_settings"),
                color = skyFgMuted, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
        }

        if (listOpen) {
            // Мини-шапка над списком.
            Row(
                modifier = Modifier.padding(top = metrics.miniTop, start = 20.dp, end = 8.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Серверы", modifier = Modifier.weight(1f).skyText(textMask, "h_list"),
                    color = SkyFg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
                // The "Готово" label closes the list by reporting false. It is the only way out of
                // the list inside this header.
                Text(
                    "Готово",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(role = Role.Button) { onListOpenChange(false) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = skyAccent, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
            }
            // The caller's list gets the full Box size, padded by listTop and listBottom, so it
            // sits between the mini header and the capsule and action row. Those two are composed
            // outside this if and stay on screen.
            serverList(Modifier.fillMaxSize().padding(top = metrics.listTop, bottom = metrics.listBottom))
        } else {
            // The notice strip is composed only when homeNotice finds something to show. Otherwise
            // its slot stays empty.
            homeNotice(uiState, updateState, onShowUpdate, onInstallUpdate)?.let { notice ->
                NoticeStrip(
                    notice,
                    Modifier.padding(top = metrics.noticeTop, start = 16.dp, end = 16.dp)
                        .fillMaxWidth().height(metrics.noticeHeight),
                )
            }
            SkyBlock(
                uiState, phase, flag,
                Modifier.padding(top = metrics.skyTop).fillMaxWidth().height(SkyBlockHeight).skyText(textMask, "h_sky"),
            )
            // Факты над строкой сервера: приложения и, при подключении, место выхода.
            val facts = listOfNotNull(
                uiState.exitLocation?.takeIf { phase == HomePhase.ON }?.let { Fact(it, onOpenDetails) },
                Fact("${apps.first} · ${apps.second}", onOpenApps),
            )
            // Facts sit above the server line, 16dp apart. The exit location comes first, and only
            // while ON with a known location; the app counts are always present, for example ("3",
            // "5") renders "3 · 5". Each text is single-line with an ellipsis and is clickable
            // only when its Fact has an onClick.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = metrics.dock, start = 16.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                facts.forEach { fact ->
                    Text(
                        fact.value,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = fact.onClick != null, role = Role.Button) { fact.onClick?.invoke() }
                            .padding(4.dp),
                        color = skyFgMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // OFF with at least one subscription offers auto-select, and ON offers a ping recheck.
            // CONNECTING, RECONNECTING, or OFF with no subscriptions gives no slot action.
            val slot = when {
                phase == HomePhase.OFF && uiState.subscriptions.isNotEmpty() -> SlotAction.AUTO_SELECT
                phase == HomePhase.ON -> SlotAction.CHECK
                else -> SlotAction.NONE
            }
            // The second line is the selected subscription's title when it is not blank.
            // Otherwise, only while subscriptions have not loaded, it is the home snapshot's title
            // and pluralised count, for example "Work · 5 серверов". Otherwise it is null and the
            // line is omitted. onInfo is null when the selected server could not be resolved,
            // which hides the info button. onSlot branches on the slot value captured in this
            // composition.
            ServerLine(
                flag, serverName,
                detail = selectedSub?.first?.title?.takeUnless { it.isBlank() }
                    ?: uiState.homeSnapshot?.takeIf { !uiState.subscriptionsLoaded }
                        ?.let { "${it.subscription.title} · ${pluralCount(it.serverCount, "сервер", "сервера", "серверов")}" },
                slot = slot,
                checking = uiState.isCheckingConnection,
                onOpen = { onListOpenChange(true) },
                onInfo = if (selectedSub != null) ({ showServerDetails = true }) else null,
                onSlot = { if (slot == SlotAction.AUTO_SELECT) onConnectAutoSelect() else onRecheckPing() },
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = metrics.serverRowBottom, start = 16.dp, end = 16.dp).fillMaxWidth().height(52.dp),
            )
            // The foot line sits directly under the server line and picks its own text from the
            // phase and state.
            FootLine(uiState, phase, Modifier.align(Alignment.BottomCenter).padding(bottom = metrics.footBottom, start = 24.dp, end = 24.dp))
        }

        // Капсула подключения.
        val (kind, title) = when (phase) {
            // CONNECTING and the connected phases share the CANCEL kind but show different labels.
            // RECONNECTING falls into the else branch with ON.
            HomePhase.OFF -> CapsuleKind.GO to "Подключить"
            HomePhase.CONNECTING -> CapsuleKind.CANCEL to "Отменить"
            else -> CapsuleKind.CANCEL to "Отключить"
        }
        // While a server change is being applied (applyingServerKey is set), the capsule switches
        // to QUIET but keeps its title. The subtext shows the connection stage or a default during
        // CONNECTING, a fixed line during RECONNECTING, and otherwise the server name or a
        // no-server text. The haptic effect is launched and onToggleConnection is called at once,
        // without waiting for it.
        MainCapsule(
            kind = if (uiState.applyingServerKey != null) CapsuleKind.QUIET else kind,
            title = title,
            subtext = when (phase) {
                HomePhase.CONNECTING -> uiState.connectionStageText ?: "Подключаемся…"
                HomePhase.RECONNECTING -> "Восстанавливаем связь"
                else -> serverName ?: "Сервер не выбран"
            },
            onClick = {
                scope.launch { hapticPressEffect(haptic) }
                onToggleConnection()
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 16.dp, end = 16.dp, bottom = metrics.capsuleBottom)
                .fillMaxWidth()
                .height(60.dp),
        )
        // Нижний ряд действий.
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = metrics.actionBottom).height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Adding a subscription is always offered. "Все серверы" is hidden while the list is
            // already open.
            ActionText("Добавить подписку", onAddSubscription)
            if (!listOpen) ActionText("Все серверы") { onListOpenChange(true) }
        }
    }
}

// Небесный блок: медаль с флагом и крупная фаза.
@Composable
private fun SkyBlock(uiState: VpnUiState, phase: HomePhase, flag: String?, modifier: Modifier) {
    // The ring colour follows the phase: neutral line when off, ok when on, accent while
    // connecting, amber while reconnecting.
    val ring = when (phase) {
        HomePhase.OFF -> MedalRing.IDLE
        HomePhase.ON -> MedalRing.OK
        HomePhase.CONNECTING -> MedalRing.BUSY
        HomePhase.RECONNECTING -> MedalRing.WARN
    }
    // Подключённый туннель показывает страну выхода, иначе флаг из имени сервера.
    val code = uiState.exitCountryCode?.lowercase()?.takeIf { phase == HomePhase.ON } ?: flagAssetCode(flag)
    // The flag code prefers the exit country, lowercased, but only in ON. For example, exit code
    // "DE" while connected gives "de". In every other phase, or with no exit code, it uses
    // flagAssetCode of the server-name flag, which may be null.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The border is applied before the padding, so the flag is drawn 5dp inside the 3dp ring
        // of a 60dp medal.
        CircleFlag(
            code,
            Modifier.size(60.dp).border(
                3.dp,
                when (ring) {
                    MedalRing.IDLE -> skyLineStrong
                    MedalRing.OK -> skyOk
                    MedalRing.BUSY -> skyAccent
                    MedalRing.WARN -> skyAmber
                },
                CircleShape,
            ).padding(5.dp),
            globeSize = 26.dp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // A large centred phase label under the medal, with one fixed text per HomePhase.
        Text(
            when (phase) {
                HomePhase.OFF -> "VPN выключен"
                HomePhase.CONNECTING -> "Подключаемся"
                HomePhase.ON -> "VPN включён"
                HomePhase.RECONNECTING -> "Восстанавливаем связь"
            },
            color = SkyFg, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
    }
}

// Выбранный сервер: флаг, имя, подпись; справа «О сервере» и действие слота.
@Composable
private fun ServerLine(
    flag: String?,
    name: String?,
    detail: String?,
    slot: SlotAction,
    checking: Boolean,
    onOpen: () -> Unit,
    onInfo: (() -> Unit)?,
    onSlot: () -> Unit,
    modifier: Modifier,
) {
    // The whole row opens the server list. The info button and the slot action have their own
    // clickables, so taps inside them do not reach onOpen.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(SkySurface)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no server selected, flag is null and flagAssetCode receives null.
        CircleFlag(flagAssetCode(flag), Modifier.size(28.dp), globeSize = 16.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A null name shows the no-server placeholder in the subtle colour instead of the main
            // foreground.
            Text(
                name ?: "Сервер не выбран", color = if (name != null) SkyFg else skyFgSubtle, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) Text(detail, color = skyFgMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The info button appears only when a details handler is given, which HomeScreen does only
        // for a resolved server.
        if (onInfo != null) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onInfo),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_line_info), contentDescription = "О сервере", modifier = Modifier.size(18.dp), tint = skyFgMuted)
            }
        }
        when {
            // A CHECK slot shows a spinner instead of its button while a check runs. An
            // AUTO_SELECT slot always shows its button, and NONE shows nothing.
            slot == SlotAction.CHECK && checking -> Box(Modifier.padding(horizontal = 12.dp)) { InlineSpinner(color = skyAccent) }
            slot != SlotAction.NONE -> ActionText(if (slot == SlotAction.AUTO_SELECT) "Лучший" else "Проверить", onSlot)
        }
    }
}

// Строка под строкой сервера: этап подключения, ошибка, пинг сессии или плитки автовыбора.
@Composable
private fun FootLine(uiState: VpnUiState, phase: HomePhase, modifier: Modifier) {
    // Auto-select dots replace the text only while CONNECTING with a non-null dot list. A failed
    // dot uses the no-answer tone, a measured dot uses its latency tone, and a pending dot is
    // subtle. The early return means no text line is drawn in that case.
    val dots = uiState.autoSelectDots
    if (phase == HomePhase.CONNECTING && dots != null) {
        Row(modifier = modifier.height(20.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            dots.forEach { dot ->
                val color = when {
                    dot.failed -> pingTone(null)
                    dot.latencyMs != null -> pingTone(dot.latencyMs)
                    else -> skyFgSubtle
                }
                Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(color))
            }
        }
        return
    }
    val stats = uiState.connectionPingStats
    // First match wins. OFF with an error shows the reason or a default in danger colour. ON with
    // stats shows the average ping plus jitter when present, for example avg 42 and jitter 5 gives
    // "Пинг 42 мс ± 5". RECONNECTING shows the watchdog message or an empty string. Everything
    // else is empty.
    val (text, color) = when {
        phase == HomePhase.OFF && uiState.hasConnectionError ->
            (uiState.connectionErrorReason ?: "Не удалось подключиться") to skyDanger
        phase == HomePhase.ON && stats != null ->
            ("Пинг ${stats.avg} мс" + (stats.jitter?.let { " ± $it" } ?: "")) to skyFgMuted
        phase == HomePhase.RECONNECTING -> (uiState.watchdogMessage ?: "") to skyAmber
        else -> "" to skyFgMuted
    }
    // An empty text composes nothing, so no blank line takes space under the server row.
    if (text.isNotEmpty()) {
        Text(text, modifier = modifier, color = color, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

// Полоса уведомления: сеть, вотчдог или обновление.
@Composable
private fun NoticeStrip(notice: Notice, modifier: Modifier) {
    // The strip is clickable only when the notice has onClick, so network and watchdog notices
    // built without one ignore taps. The optional action label is drawn at the end in the accent
    // colour.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SkySurface)
            .clickable(enabled = notice.onClick != null, role = Role.Button) { notice.onClick?.invoke() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(notice.icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = notice.iconTint)
        Spacer(modifier = Modifier.width(10.dp))
        Text(notice.text, modifier = Modifier.weight(1f), color = SkyFg, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        notice.action?.let { Text(it, color = skyAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
    }
}

/**
 * Modifier order matters: clip, then clickable, then padding. The ripple is rounded, and the whole
 * padded area is the touch target.
 */
@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = skyAccent, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1,
    )
}

/** Первое по важности уведомление главной; null — показывать нечего. */
private fun homeNotice(
    uiState: VpnUiState,
    update: UpdateInfo,
    onShowUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
): Notice? = when {
    // Checked top to bottom, and only the first match shows. For example, airplane mode plus an
    // available update shows only the airplane notice. A watchdog message shows here only while no
    // reconnect runs, because during a reconnect the foot line already shows it. Only the
    // downloaded-update notice calls onInstallUpdate; the other two update states call
    // onShowUpdate.
    uiState.deviceNetwork.status == DeviceNetworkStatus.AIRPLANE ->
        Notice(R.drawable.ic_line_circle_alert, "Включён режим полёта", iconTint = skyAmber)
    uiState.deviceNetwork.status == DeviceNetworkStatus.NO_INTERNET ->
        Notice(R.drawable.ic_line_circle_alert, "Нет подключения к сети", iconTint = skyAmber)
    uiState.deviceNetwork.status == DeviceNetworkStatus.WEAK_WIFI ->
        Notice(R.drawable.ic_line_info, "Слабый сигнал Wi-Fi")
    uiState.deviceNetwork.status == DeviceNetworkStatus.WEAK_CELLULAR ->
        Notice(R.drawable.ic_line_info, "Слабый сигнал сотовой сети")
    uiState.watchdogMessage != null && !uiState.watchdogReconnecting ->
        Notice(R.drawable.ic_line_info, uiState.watchdogMessage, iconTint = skyAmber)
    update.status == UpdateInfo.Status.AVAILABLE ->
        Notice(R.drawable.ic_line_arrow_down, "Доступна версия ${update.version}", "Обновить", skyAccent, onShowUpdate)
    update.status == UpdateInfo.Status.DOWNLOADING ->
        Notice(R.drawable.ic_line_arrow_down, "Загружаем обновление", "Подробнее", skyAccent, onShowUpdate)
    update.status == UpdateInfo.Status.DOWNLOADED ->
        Notice(R.drawable.ic_line_circle_check, "Обновление загружено", "Установить", skyOk, onInstallUpdate)
    else -> null
}
