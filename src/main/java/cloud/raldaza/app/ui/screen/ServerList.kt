/*
 * Renders the home server list as a LazyColumn. Each subscription adds one header item and, unless
 * collapsed, one item per server. Item keys are built from the subscription url and the server
 * ping key, so rows keep their identity when subscriptions are reordered or refreshed. Two pieces
 * of local state record which subscription's action sheet and which server's details sheet are
 * open; both sheets are composed after the list and close by clearing that state. Every change
 * goes out through url-keyed callbacks. The file also holds the add-subscription sheet and the
 * ping-word, ping-colour and expiry helpers that the home screen reuses.
 */
package cloud.raldaza.app.ui.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.raldaza.app.R
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.ui.components.CircleFlag
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySurface2
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.util.flagAssetCode
import cloud.raldaza.app.ui.util.pluralCount
import cloud.raldaza.app.ui.util.serverProtocolLine
import cloud.raldaza.app.ui.util.singlePingDotColor
import cloud.raldaza.app.ui.util.splitLeadingFlag
import cloud.raldaza.app.ui.viewmodel.VpnUiState
import cloud.raldaza.app.ui.viewmodel.serverPingKey
import cloud.raldaza.app.ui.viewmodel.serverPingKeys
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Список серверов главной: карточки подписок (ключ — url подписки), их серверы, лист действий
// подписки, лист добавления подписки и лист «О сервере».
@Composable
fun HomeServerList(
    uiState: VpnUiState,
    phase: HomePhase,
    compact: Boolean,
    onSelect: (Subscription, ServerConfig) -> Unit,
    onTrace: (Subscription, ServerConfig) -> Unit,
    onPreview: (Subscription, ServerConfig) -> Unit,
    onRefresh: (String) -> Unit,
    onConsumeRefreshOutcome: (String) -> Unit,
    onPing: (String) -> Unit,
    onRemove: (String) -> Unit,
    onToggleExpanded: (String) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The action sheet stores the subscription url, not its index. After a reorder it still points
    // at the same subscription, and the index is looked up again on every composition.
    var menuFor by remember { mutableStateOf<String?>(null) }
    // Holds the subscription and server whose details sheet is open; null means closed.
    var detailsFor by remember { mutableStateOf<Pair<Subscription, ServerConfig>?>(null) }
    val subs = uiState.subscriptions

    LazyColumn(
        modifier = modifier.fadeEdges(12.dp, 16.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // With no subscriptions, the list holds only the empty hint item.
        if (subs.isEmpty()) item(key = "empty", content = ServerListSlots.emptyHint)
        subs.forEach { sub ->
            val key = sub.url
            val collapsed = key in uiState.collapsedSubscriptions
            // The spinner shows for both a refresh and a ping run. refreshing is passed on its own
            // because a refresh outcome is shown only after the refresh has ended.
            item(key = "sub:$key") {
                SubscriptionHeader(
                    sub,
                    busy = key in uiState.refreshingSubscriptions || key in uiState.pingingSubscriptions,
                    refreshing = key in uiState.refreshingSubscriptions,
                    outcome = uiState.refreshOutcomes[key],
                    onConsumeOutcome = { onConsumeRefreshOutcome(key) },
                    onToggle = { onToggleExpanded(key) },
                    onMore = { menuFor = key },
                )
            }
            if (!collapsed) {
                // Computed once per subscription and indexed by server position, so it must list
                // one key per server in the same order. Two equal ping keys in one subscription
                // would produce duplicate item keys, which LazyColumn does not accept.
                val keys = serverPingKeys(sub)
                itemsIndexed(sub.servers, key = { i, _ -> "srv:$key:${keys[i]}" }) { i, server ->
                    val pingKey = keys[i]
                    // Selection and applying state are matched by ping key, not by object. on is
                    // true only in the ON phase, which turns the selected check mark green.
                    ServerRow(
                        server,
                        selected = pingKey == uiState.selectedServerKey,
                        on = phase == HomePhase.ON,
                        applying = pingKey == uiState.applyingServerKey,
                        ping = uiState.pingResults[pingKey],
                        failed = pingKey in uiState.serverPingErrors,
                        compact = compact,
                        onClick = { onSelect(sub, server) },
                        onLongClick = { detailsFor = sub to server },
                    )
                }
            }
        }
    }

    // Действия с подпиской: обновить, пинг, свернуть, порядок, удалить.
    val menuIndex = subs.indexOfFirst { it.url == menuFor }
    // The sheet shows only while menuFor matches a current subscription. If that subscription is
    // removed, indexOfFirst returns -1 and the sheet disappears.
    if (menuIndex >= 0) {
        val sub = subs[menuIndex]
        val key = sub.url
        val close = { menuFor = null }
        SkyBottomSheet(onDismiss = close, grab = ServerListSlots.sheetGrab) {
            // A blank title falls back to the url, and the subtitle is the pluralised server
            // count.
            SheetTitle(sub.title.ifBlank { key }, pluralCount(sub.servers.size, "сервер", "сервера", "серверов"))
            // Each row calls its callback first and then closes the sheet.
            SheetRow("Обновить", { onRefresh(key); close() })
            SheetRow("Проверить пинг", { onPing(key); close() })
            SheetRow(if (key in uiState.collapsedSubscriptions) "Развернуть" else "Свернуть", { onToggleExpanded(key); close() })
            // Move-up is hidden for the first subscription and move-down for the last. With three
            // subscriptions, the one at index 0 offers only move-down and the one at index 2 only
            // move-up.
            if (menuIndex > 0) SheetRow("Поднять выше", { onMoveUp(key); close() })
            if (menuIndex < subs.lastIndex) SheetRow("Опустить ниже", { onMoveDown(key); close() })
            SheetRow("Удалить подписку", { onRemove(key); close() }, color = skyDanger)
        }
    }
    // Long-pressing a server row opens its details. Dismissing the sheet clears detailsFor.
    detailsFor?.let { (sub, server) ->
        ServerDetailsSheetFor(uiState, sub, server, onTrace, onPreview, onDismiss = { detailsFor = null })
    }
}

// Шапка карточки подписки: название, число серверов и срок; тап сворачивает.
@Composable
private fun SubscriptionHeader(
    sub: Subscription,
    busy: Boolean,
    refreshing: Boolean,
    outcome: Boolean?,
    onConsumeOutcome: () -> Unit,
    onToggle: () -> Unit,
    onMore: () -> Unit,
) {
    // Итог обновления (✓/✕) виден 3 с после его конца, затем снимается и из состояния.
    var shownOutcome by remember(sub.url) { mutableStateOf<Boolean?>(null) }
    // The effect restarts whenever refreshing or outcome changes. A mark is taken only once
    // refreshing is false and an outcome exists, so a result is never shown while a refresh is
    // still running. shownOutcome is remembered per url, so a header reused for another
    // subscription starts with no mark.
    LaunchedEffect(refreshing, outcome) {
        if (!refreshing && outcome != null) {
            shownOutcome = outcome
            // When the delay ends, both the local mark and the state's stored outcome are cleared,
            // so the mark does not return on the next composition.
            consumeRefreshOutcomeAfterDelayOnce { shownOutcome = null; onConsumeOutcome() }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onToggle)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                sub.title.ifBlank { sub.url }, color = SkyFg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The count and the expiry are joined with a middle dot, and a null expiry is dropped,
            // for example "3 сервера · до 31.12.2025".
            Text(
                listOfNotNull(
                    pluralCount(sub.servers.size, "сервер", "сервера", "серверов"),
                    subscriptionExpiryLabel(sub),
                ).joinToString(" · "),
                color = skyFgMuted, fontSize = 13.sp, maxLines = 1,
            )
        }
        val mark = shownOutcome
        // The spinner wins over the outcome mark. With neither, that spot stays empty.
        when {
            busy -> InlineSpinner(color = skyAccent)
            mark != null -> Icon(
                painter = painterResource(if (mark) R.drawable.ic_line_circle_check else R.drawable.ic_line_circle_alert),
                contentDescription = if (mark) "Обновлено" else "Не удалось обновить",
                modifier = Modifier.size(18.dp),
                tint = if (mark) skyOk else skyDanger,
            )
        }
        // The more button has its own 44dp clickable, so tapping it opens the action sheet instead
        // of collapsing the card.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onMore),
            contentAlignment = Alignment.Center,
        ) { ServerListSlots.moreIcon() }
    }
}

// Строка сервера: флаг, имя, пинг; выбранный отмечен. Долгое нажатие — «О сервере».
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ServerRow(
    server: ServerConfig,
    selected: Boolean,
    on: Boolean,
    applying: Boolean,
    ping: Long?,
    failed: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val (flag, name) = splitLeadingFlag(server.name)
    // Compact mode makes the row 48dp instead of 56dp. A tap selects the server; a long press
    // opens its details.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) SkySurface2 else Color.Transparent)
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleFlag(flagAssetCode(flag), Modifier.size(26.dp), globeSize = 16.dp)
        Spacer(modifier = Modifier.width(12.dp))
        // A blank name after the flag is split off falls back to the address.
        Text(
            name.ifBlank { server.address }, modifier = Modifier.weight(1f), color = SkyFg, fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Priority is applying spinner, then measured ping, then the no-answer text; with none of
        // them nothing is drawn. The "tnum" setting gives digits equal widths, so ping values line
        // up from row to row.
        when {
            applying -> InlineSpinner(color = skyAccent)
            ping != null -> {
                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(pingTone(ping)))
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    "$ping мс", color = skyFgMuted, fontSize = 13.sp, maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
            failed -> Text("не отвечает", color = pingTone(null), fontSize = 13.sp, maxLines = 1)
        }
        // The selected mark is ok-coloured while connected and accent-coloured otherwise.
        if (selected) {
            Spacer(modifier = Modifier.width(8.dp))
            Icon(
                painter = painterResource(R.drawable.ic_line_circle_check),
                contentDescription = "Выбран",
                modifier = Modifier.size(18.dp),
                tint = if (on) skyOk else skyAccent,
            )
        }
    }
}

// Лист добавления подписки: ссылка, QR-код, «Добавить». Итог показывает AddSubscriptionOverlay.
@Composable
fun AddSubscriptionSheetHost(
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
    onScanQr: () -> Unit,
) {
    // rememberSaveable keeps the typed link across configuration changes while the sheet is shown.
    var link by rememberSaveable { mutableStateOf("") }
    SkyBottomSheet(onDismiss = onDismiss, grab = ServerListSlots.sheetGrab) {
        SheetTitle("Новая подписка", "Вставьте ссылку или отсканируйте QR-код")
        BasicTextField(
            value = link,
            onValueChange = { link = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = SkyFg, fontSize = 15.sp),
            cursorBrush = SolidColor(skyAccent),
            decorationBox = { field ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(SkySurface2)
                        .border(1.dp, skyLineStrong, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                ) {
                    // The placeholder is drawn under the field only while the link is empty.
                    if (link.isEmpty()) ServerListSlots.subscriptionLinkText()
                    field()
                }
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The sheet is dismissed before the scanner starts.
            SkyGhostButton("QR-код", { onDismiss(); onScanQr() }, modifier = Modifier.weight(1f))
            // Пока идёт загрузка, вторую ссылку не принимаем.
            if (isLoading) {
                Box(modifier = Modifier.weight(1f).height(52.dp), contentAlignment = Alignment.Center) {
                    InlineSpinner(color = skyAccent)
                }
            } else {
                // Пустую ссылку тоже отдаём: модель покажет ошибку.
                SkyPrimaryButton("Добавить", {
                    // The link is trimmed before it is handed over, and the sheet closes right
                    // after onAdd returns.
                    onAdd(link.trim())
                    onDismiss()
                }, modifier = Modifier.weight(1f))
            }
        }
    }
}

// Лист «О сервере»: протокол, адрес, место выхода, пинг; проверка и конфигурация Xray.
@Composable
fun ServerDetailsSheetFor(
    uiState: VpnUiState,
    subscription: Subscription,
    server: ServerConfig,
    onDebug: (Subscription, ServerConfig) -> Unit,
    onShowConfig: (Subscription, ServerConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    // The ping key is rebuilt from the subscription and server, and it is the same key used for
    // pingResults, serverPingErrors and serverExitInfo.
    val key = serverPingKey(subscription, server)
    val (flag, name) = splitLeadingFlag(server.name)
    val ping = uiState.pingResults[key]
    SkyBottomSheet(onDismiss = onDismiss, grab = ServerListSlots.sheetGrab) {
        // The title joins the flag and the name with a space, dropping a null flag and using the
        // address for a blank name. A blank subscription title gives no subtitle.
        SheetTitle(
            listOfNotNull(flag, name.ifBlank { server.address }).joinToString(" "),
            subscription.title.takeUnless { it.isBlank() },
        )
        DetailLine("Протокол", serverProtocolLine(server))
        // The address row is omitted when the address is blank, which avoids a line that shows
        // only ":port".
        if (server.address.isNotBlank()) DetailLine("Адрес", "${server.address}:${server.port}")
        uiState.serverExitInfo[key]?.location?.let { DetailLine("Место выхода", it) }
        DetailLine(
            "Скорость ответа",
            when {
                // A measured ping wins, for example 180 gives "180 мс · хорошо". Then a recorded
                // error. Otherwise the server has not been checked.
                ping != null -> "$ping мс · ${pingWord(ping)}"
                key in uiState.serverPingErrors -> "не отвечает"
                else -> "не проверен"
            },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Both rows close the sheet before handing the server to the next screen.
        SheetRow("Проверить сервер", { onDismiss(); onDebug(subscription, server) }, trailing = ServerListSlots.rowChevron)
        SheetRow("Конфигурация Xray", { onDismiss(); onShowConfig(subscription, server) }, trailing = ServerListSlots.rowChevron)
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    // The label keeps its natural width, and the value fills the rest, right-aligned and cut with
    // an ellipsis.
    Row(modifier = Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = skyFgMuted, fontSize = 15.sp, maxLines = 1)
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            value, modifier = Modifier.weight(1f), color = SkyFg, fontSize = 15.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.End,
        )
    }
}

/** Оценка задержки словом, по тем же порогам, что и цвет точки. */
fun pingWord(ms: Long): String = when {
    // Bounds are exclusive: 99 ms counts as excellent, 100 as good, 250 as slow and 500 as very
    // slow.
    ms < 100L -> "отлично"
    ms < 250L -> "хорошо"
    ms < 500L -> "медленно"
    else -> "очень медленно"
}

/** Цвет задержки; null — сервер не ответил. */
fun pingTone(ms: Long?): Color = ms?.let(::singlePingDotColor) ?: skyDanger

/** «до 31.12.2025» по сроку подписки; null — срок не задан. */
fun subscriptionExpiryLabel(subscription: Subscription): String? {
    // The expiry is in epoch seconds and is converted to milliseconds for both the comparison and
    // the formatting.
    val expire = subscription.info.expireEpochSec
    // Zero or a negative value means no expiry is set.
    if (expire <= 0L) return null
    // A time already in the past returns the expired text instead of a date.
    if (expire * 1000L < System.currentTimeMillis()) return "срок истёк"
    // SimpleDateFormat uses the device's default time zone, so the printed day can differ near
    // midnight UTC. Locale.ROOT keeps the digits plain.
    return "до " + SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(expire * 1000L))
}
