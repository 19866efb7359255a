/*
 * Builds the settings area: a 52 dp header with a back arrow and VPN status chip sits above one
 * page, picked by the saveable `page` state, where null means the home page and any other value is
 * a SettingsSubScreen. The home and developer pages change `page` through their `open` callbacks,
 * and the BackHandler walks back up the same tree. Pages read app-wide stores (logs, balancer,
 * health, reconnect journal, device id, updates) through collectAsStateWithLifecycle. Settings
 * changes go out through the callbacks passed to SettingsScreen, or straight to those stores. The
 * shared helpers at the end (pageModifier, card, PageTitle, SectionLabel, SwitchRow, ChoiceRow,
 * WhenRow) give most pages the same layout.
 */
package cloud.raldaza.app.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cloud.raldaza.app.R
import cloud.raldaza.app.data.DeviceIdentity
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.SpeedUnit
import cloud.raldaza.app.ui.components.SkyToasts
import cloud.raldaza.app.ui.components.ToastTone
import cloud.raldaza.app.ui.sky.skyText
import cloud.raldaza.app.ui.theme.SkyFg
import cloud.raldaza.app.ui.theme.SkySurface
import cloud.raldaza.app.ui.theme.SkySurface2
import cloud.raldaza.app.ui.theme.SkyThemes
import cloud.raldaza.app.ui.theme.skyAccent
import cloud.raldaza.app.ui.theme.skyAmber
import cloud.raldaza.app.ui.theme.skyDanger
import cloud.raldaza.app.ui.theme.skyFgMuted
import cloud.raldaza.app.ui.theme.skyFgSubtle
import cloud.raldaza.app.ui.theme.skyInk
import cloud.raldaza.app.ui.theme.skyLineStrong
import cloud.raldaza.app.ui.theme.skyOk
import cloud.raldaza.app.ui.theme.skySwitchKnobOff
import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel
import cloud.raldaza.app.ui.viewmodel.UpdateViewModel
import cloud.raldaza.app.ui.viewmodel.VpnViewModel
import cloud.raldaza.app.vpn.BackgroundGuard
import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.LocalSocks
import cloud.raldaza.app.vpn.balancer.BalancerDebug
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import cloud.raldaza.app.vpn.health.HealthReporter
import cloud.raldaza.app.vpn.health.directInternet
import cloud.raldaza.app.vpn.watchdog.ReconnectJournal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Слоты-шевроны без захвата лежат в `SettingsScreenSlots`.
private val Slots = SettingsScreenSlots

// Настройки: главная страница и подстраницы. «Назад» (стрелка шапки и системный жест) ведёт со
// страниц разработчика на его страницу, с прочих — на главную настроек, с неё — из настроек.
// [openApps] открывает сразу «Приложения»; «назад» оттуда тоже закрывает настройки.
@Composable
fun SettingsScreen(
    state: SettingsState,
    updateViewModel: UpdateViewModel,
    appRoutingViewModel: AppRoutingViewModel,
    onAutoPingOnStart: (Boolean) -> Unit,
    onResolveExitOnPing: (Boolean) -> Unit,
    onCheckUrl: (String) -> Unit,
    onDnsOverride: (String) -> Unit,
    onMixSystemDns: (Boolean) -> Unit,
    onDeveloperMode: (Boolean) -> Unit,
    onSpeedUnit: (SpeedUnit) -> Unit,
    onShowTrafficGraph: (Boolean) -> Unit,
    onReconnectPriority: (ReconnectPriority) -> Unit,
    onConnect: () -> Unit,
    onShowUpdateDialog: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    openApps: Boolean = false,
    bottomInset: Dp = 0.dp,
) {
    // The initial value is used only on first composition, so a later change of openApps does not
    // move the user. An enum value fits in the saved-state Bundle, so the open page survives
    // rotation and process recreation.
    var page by rememberSaveable { mutableStateOf(if (openApps) SettingsSubScreen.APPS else null) }
    // Traced cases: on home (null) the handler calls onBack and leaves settings. On APPS it calls
    // onBack when settings was opened straight into APPS, and otherwise returns to home. The four
    // debug pages return to DEVELOPER. UPDATES, LOGS, ADVANCED and DEVELOPER go to home. The
    // `return@BackHandler` branches skip the assignment, so `page` keeps its value while the
    // caller closes the screen.
    BackHandler {
        page = when (page) {
            null -> return@BackHandler onBack()
            SettingsSubScreen.APPS -> if (openApps) return@BackHandler onBack() else null
            SettingsSubScreen.BALANCERS, SettingsSubScreen.HEALTH, SettingsSubScreen.RECONNECTS,
            SettingsSubScreen.BYPASS -> SettingsSubScreen.DEVELOPER
            else -> null
        }
    }
    val mask = LocalSkyTextMask.current
    // Null when there is no dispatcher owner in the composition; the header arrow then does
    // nothing.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Column(modifier = modifier) {
        // Шапка: «назад» и статус VPN.
        Row(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(start = 6.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow calls the dispatcher rather than changing `page` itself. While this
            // BackHandler is the topmost enabled callback, the arrow and the system back gesture
            // therefore run the same branch logic above.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { dispatcher?.onBackPressed() }
                    .skyText(mask, "s_back"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_line_left), contentDescription = "Назад", modifier = Modifier.size(22.dp), tint = skyFgMuted)
            }
            Spacer(modifier = Modifier.weight(1f))
            // The chip gets the connection phase and the session start on the realtime clock, and
            // takes its own label from them.
            VpnStatusChip(state.phase, state.sessionStartedAtRealtime, Modifier.skyText(mask, "s_status"))
        }
        // weight(1f) gives the page all the height left under the fixed 52 dp header, which the
        // page's own scroll or lazy list needs as a bounded height.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (page) {
                // The trailing lambda is the `open` callback of the home page: each entry row
                // writes the chosen SettingsSubScreen into `page`.
                null -> SettingsHome(
                    state, bottomInset, onAutoPingOnStart, onResolveExitOnPing, onDeveloperMode, onSpeedUnit,
                    onShowTrafficGraph, onReconnectPriority,
                ) { page = it }
                // This page is not wrapped in pageModifier here; it takes the inset and lays
                // itself out.
                SettingsSubScreen.APPS -> AppRoutingScreen(appRoutingViewModel, onConnect, bottomInset)
                SettingsSubScreen.UPDATES -> UpdatesPage(updateViewModel, onShowUpdateDialog, bottomInset)
                SettingsSubScreen.LOGS -> LogsPage(bottomInset)
                SettingsSubScreen.ADVANCED -> AdvancedPage(state, onCheckUrl, onDnsOverride, onMixSystemDns, bottomInset)
                // The developer page gets its own `open`, so it can only move deeper, to the four
                // debug pages that the BackHandler maps back to DEVELOPER.
                SettingsSubScreen.DEVELOPER -> DeveloperPage(bottomInset) { page = it }
                SettingsSubScreen.BALANCERS -> BalancersPage(bottomInset)
                SettingsSubScreen.HEALTH -> HealthPage(bottomInset)
                SettingsSubScreen.RECONNECTS -> ReconnectsPage(bottomInset)
                // The when is an expression over `page`, so a new SettingsSubScreen constant must
                // get a branch here before the code compiles.
                SettingsSubScreen.BYPASS -> BypassPage(bottomInset)
            }
        }
    }
}

// Главная страница настроек.
@Composable
private fun SettingsHome(
    state: SettingsState,
    bottomInset: Dp,
    onAutoPingOnStart: (Boolean) -> Unit,
    onResolveExitOnPing: (Boolean) -> Unit,
    onDeveloperMode: (Boolean) -> Unit,
    onSpeedUnit: (SpeedUnit) -> Unit,
    onShowTrafficGraph: (Boolean) -> Unit,
    onReconnectPriority: (ReconnectPriority) -> Unit,
    open: (SettingsSubScreen) -> Unit,
) {
    // Captured into the guard helper and the observer below, which both query system state through
    // it.
    val context = LocalContext.current
    // The lifecycle owner also keys the effect below: a different owner tears down the
    // registration and registers a fresh observer.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Ограничения фоновой работы перепроверяются при каждом возвращении на экран (пользователь
    // мог снять их в системных настройках).
    var guard by remember { mutableStateOf(backgroundGuardNotice(context)) }
    // The observer listens only for ON_RESUME, so the notice is recomputed each time the screen
    // comes back to the front, for example after the system settings the card opens.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) guard = backgroundGuardNotice(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must return a disposal result; removing the observer from the lifecycle is
        // left to this helper.
        SettingsHomeObserverDisposable(lifecycleOwner, observer)
    }
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Настройки")
        // The card is shown only while the notice reports that a fix is needed and the user has
        // not dismissed it.
        if (guard.needsFix) {
            Column(modifier = Modifier.card()) {
                Text(
                    "Android может останавливать VPN в фоне: экономия батареи или трафика ограничивает приложение.",
                    modifier = Modifier.padding(top = 10.dp, start = 4.dp, end = 4.dp),
                    color = skyFgMuted, fontSize = 13.sp,
                )
                // guard.open is the lambda built by backgroundGuardNotice, which picks the battery
                // exemption or data saver screen at the moment of the click.
                SheetRow("Разрешить работу в фоне", guard.open, color = skyAmber, trailing = Slots.backgroundGuardChevron)
                // The dismissal is stored first, and the notice is then recomputed at once, so the
                // card disappears now instead of at the next ON_RESUME.
                SheetRow("Больше не показывать", { BackgroundGuard.setDismissed(context); guard = backgroundGuardNotice(context) }, color = skyFgMuted)
            }
        }

        SectionLabel("Подключение")
        Column(modifier = Modifier.card()) {
            SwitchRow("Пинг при запуске", "Проверять серверы, когда открывается приложение", state.autoPingOnStart, onAutoPingOnStart)
            SwitchRow("Страна выхода при пинге", "Узнавать, где сервер выходит в интернет", state.resolveExitOnPing, onResolveExitOnPing)
        }
        SectionLabel("Если сервер перестал отвечать")
        Column(modifier = Modifier.card()) {
            // One row per ReconnectPriority constant, in declaration order. The row counts as
            // selected when it equals the stored value, and a tap only reports the choice to the
            // caller.
            ReconnectPriority.entries.forEach { priority ->
                ChoiceRow(priority.label, priority.description, state.reconnectPriority == priority) { onReconnectPriority(priority) }
            }
        }

        SectionLabel("Вид")
        Column(modifier = Modifier.card()) {
            // The same pattern for speed units. The label joins the unit's short label with "/с",
            // so a unit "МБ" reads "Скорость в МБ/с".
            SpeedUnit.entries.forEach { unit ->
                ChoiceRow("Скорость в ${unit.shortLabel}/с", null, state.speedUnit == unit) { onSpeedUnit(unit) }
            }
            SwitchRow("График скорости", "На экране подключения", state.showTrafficGraph, onShowTrafficGraph)
        }
        ThemePicker()

        SectionLabel("Ещё")
        Column(modifier = Modifier.card()) {
            SheetRow("Приложения", { open(SettingsSubScreen.APPS) }, trailing = Slots.appsChevron)
            SheetRow("Обновления", { open(SettingsSubScreen.UPDATES) }, trailing = Slots.updatesChevron)
            SheetRow("Журнал", { open(SettingsSubScreen.LOGS) }, trailing = Slots.logsChevron)
            SheetRow("Дополнительно", { open(SettingsSubScreen.ADVANCED) }, trailing = Slots.advancedChevron)
            // The developer entry appears only while developer mode is on. The switch just below
            // turns that mode on and off through onDeveloperMode.
            if (state.developerModeEnabled) {
                SheetRow("Для разработчика", { open(SettingsSubScreen.DEVELOPER) }, trailing = Slots.developerChevron)
            }
        }
        Column(modifier = Modifier.card()) {
            SwitchRow("Режим разработчика", "Журналы балансировщика, отчётов и переподключений", state.developerModeEnabled, onDeveloperMode)
        }
    }
}

/** Фоновая работа: нужна ли правка (пока карточку не скрыли) и что открыть — сначала исключение из экономии
 *  батареи, затем Data Saver; если такой экран не открывается — страницу приложения. */
private fun backgroundGuardNotice(context: Context) = BackgroundGuardNotice(BackgroundGuard.needsAttention(context) && !BackgroundGuard.isDismissed(context)) {
    // Battery exemption is checked first. Only once the app is exempt does the card send the user
    // to data saver settings instead.
    val intent = if (!BackgroundGuard.isBatteryExempt(context)) BackgroundGuard.batteryExemptionIntent(context)
    else BackgroundGuard.dataSaverSettingsIntent(context)
    // If starting the chosen screen throws, the app details screen is tried. If that also throws,
    // the failure stays inside the Result and is dropped, so a tap never crashes the screen.
    runCatching { context.startActivity(intent) }.recoverCatching { context.startActivity(BackgroundGuard.appDetailsIntent(context)) }
}

// Выбор темы: кружки цвета действия с подписью.
@Composable
private fun ThemePicker() {
    // Passed to select so the chosen theme id can be stored.
    val context = LocalContext.current
    // The selected theme is matched by id rather than by object, both for the radio state and for
    // the ring around the swatch.
    val current = SkyThemes.current
    SectionLabel("Тема")
    // horizontalScroll lets any number of 72 dp theme tiles fit on a narrow screen without
    // wrapping.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SkyThemes.all.forEach { theme ->
            Column(
                modifier = Modifier
                    .width(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .selectable(theme.id == current.id, role = Role.RadioButton) { SkyThemes.select(context, theme.id) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 2 dp border sits outside 4 dp of padding, so the ring is drawn with a gap
                // around the 28 dp swatch. The ring is transparent, but still takes up space, when
                // the theme is not selected, so tiles do not shift when the selection changes.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .border(2.dp, if (theme.id == current.id) SkyFg else Color.Transparent, CircleShape)
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(theme.action),
                )
                Text(theme.name, modifier = Modifier.padding(top = 4.dp), color = skyFgMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Обновления: версия, проверка, что нового.
@Composable
private fun UpdatesPage(updateViewModel: UpdateViewModel, onShowUpdateDialog: () -> Unit, bottomInset: Dp) {
    val context = LocalContext.current
    val info by updateViewModel.state.collectAsStateWithLifecycle()
    // Read once per stay in the composition. "?" is shown when the package lookup throws or the
    // version name is null.
    val installed = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Обновления")
        Column(modifier = Modifier.card().padding(vertical = 10.dp)) {
            Text("Установлена версия $installed", color = SkyFg, fontSize = 16.sp)
            // The when is an expression over the four statuses, so a new status needs a text here
            // before the code compiles.
            Text(
                when (info.status) {
                    UpdateInfo.Status.IDLE -> "Новых версий не найдено"
                    UpdateInfo.Status.AVAILABLE -> "Доступна версия ${info.version}"
                    // When updatePercentLabel returns null, for example before the total size is
                    // known, the " · " suffix is left out and only the version is shown.
                    UpdateInfo.Status.DOWNLOADING ->
                        "Загружаем ${info.version}" + (updatePercentLabel(info.downloadedBytes, info.totalBytes)?.let { " · $it" } ?: "")
                    UpdateInfo.Status.DOWNLOADED -> "Версия ${info.version} загружена"
                },
                modifier = Modifier.padding(top = 2.dp),
                color = if (info.status == UpdateInfo.Status.IDLE) skyFgMuted else skyAccent,
                fontSize = 14.sp,
            )
            // Details are offered for every status except IDLE, since only then does the dialog
            // have a version to show.
            if (info.status != UpdateInfo.Status.IDLE) {
                SheetRow("Подробнее", onShowUpdateDialog, trailing = Slots.updateDetailsChevron)
            }
        }
        SkyPrimaryButton("Проверить обновления", UpdateCheckNowAction(updateViewModel), Modifier.fillMaxWidth().padding(top = 16.dp))
        // The "what's new" section is shown only for a non-blank changelog, headed by
        // info.version.
        if (info.changelog.isNotBlank()) {
            SectionLabel("Что нового в ${info.version}")
            Text(info.changelog, modifier = Modifier.card().padding(vertical = 10.dp), color = skyFgMuted, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

// Журнал приложения и ядра: последние строки, копирование и отправка.
@Composable
private fun LogsPage(bottomInset: Dp) {
    val context = LocalContext.current
    // Saveable, so the chosen tab survives recreation. Both flows are collected all the time, so
    // switching tabs shows lines at once.
    var core by rememberSaveable { mutableStateOf(false) }
    val appLines by CoreLogStore.appLines.collectAsStateWithLifecycle(emptyList())
    val coreLines by CoreLogStore.xrayLines.collectAsStateWithLifecycle(emptyList())
    val lines = if (core) coreLines else appLines
    // The item content is rebuilt only when the displayed list instance changes, that is, on a tab
    // switch or new log lines.
    val content = remember(lines) { LogsItemContent(lines) }
    // This page skips pageModifier because a LazyColumn inside a verticalScroll parent would get
    // unbounded height. The list takes the leftover height through weight instead.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        PageTitle("Журнал")
        Row(modifier = Modifier.card(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Segment("Приложение", !core, Modifier.weight(1f)) { core = false }
            Segment("Ядро", core, Modifier.weight(1f)) { core = true }
        }
        Row(modifier = Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lambda reads the tab and text at click time, so copy and share take the full
            // current text of the visible log, not the lines from the last composition.
            val text = { if (core) CoreLogStore.xrayText() else CoreLogStore.appText() }
            SkyGhostButton("Копировать", { copyText(context, text()) }, Modifier.weight(1f), R.drawable.ic_line_copy, height = 44.dp)
            SkyGhostButton("Поделиться", { shareText(context, text()) }, Modifier.weight(1f), R.drawable.ic_line_share, height = 44.dp)
            SkyGhostButton("Очистить", { CoreLogStore.clear() }, Modifier.weight(1f), height = 44.dp)
        }
        // The empty message stands above the list, which then has zero items.
        if (lines.isEmpty()) Text("Журнал пуст", color = skyFgSubtle, fontSize = 14.sp)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(bottom = bottomInset)) {
            items(lines.size, contentType = LogsItemContentType(LogsItemNullKey, lines)) { content(this, it) }
        }
    }
}

// Дополнительно: адрес проверки с кнопкой «Проверить», свои DNS, системный DNS в xDNS.
@Composable
private fun AdvancedPage(
    state: SettingsState,
    onCheckUrl: (String) -> Unit,
    onDnsOverride: (String) -> Unit,
    onMixSystemDns: (Boolean) -> Unit,
    bottomInset: Dp,
) {
    val scope = rememberCoroutineScope()
    // Both fields keep their typed text across recreation. They are seeded from state only on
    // first composition.
    var url by rememberSaveable { mutableStateOf(state.checkUrl) }
    var dns by rememberSaveable { mutableStateOf(state.dnsOverride) }
    // Plain remember: a check result is not restored after recreation and starts as Idle.
    var check by remember { mutableStateOf<ConnectionCheck>(ConnectionCheck.Idle) }
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Дополнительно")
        SectionLabel("Адрес проверки связи")
        // Every keystroke is forwarded to onCheckUrl and clears the previous result, so a response
        // time is never shown next to a different address.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it; onCheckUrl(it); check = ConnectionCheck.Idle },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            SkyGhostButton(
                "Проверить",
                {
                    // Running is set before the coroutine starts, which at once disables the
                    // button and prevents a second parallel check.
                    check = ConnectionCheck.Running
                    // The coroutine belongs to this page's composition, so leaving the page
                    // cancels a check that is still running.
                    scope.launch {
                        // elapsedRealtime is monotonic, so a wall-clock change during the check
                        // does not distort the time. Example: started 1000, finished 1350, and the
                        // text reads "Отвечает · 350 мс".
                        val started = SystemClock.elapsedRealtime()
                        // The network call runs on the IO dispatcher so it does not block the main
                        // thread. Surrounding spaces are trimmed off the address first.
                        val ok = withContext(Dispatchers.IO) { directInternet(url.trim(), null) }
                        check = if (ok) ConnectionCheck.Result("Отвечает · ${SystemClock.elapsedRealtime() - started} мс", skyOk)
                        else ConnectionCheck.Result("Не отвечает", skyDanger)
                    }
                },
                enabled = check != ConnectionCheck.Running,
                height = 44.dp,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Idle shows nothing, Running shows a spinner, and a Result shows its text in its own
            // tone.
            when (val c = check) {
                ConnectionCheck.Idle -> Unit
                ConnectionCheck.Running -> InlineSpinner(color = skyAccent)
                is ConnectionCheck.Result -> Text(c.text, color = c.tone, fontSize = 14.sp)
            }
        }
        SectionLabel("Свои DNS-серверы")
        // As with the check address, each change goes straight to onDnsOverride. There is no
        // separate save step.
        OutlinedTextField(
            value = dns,
            onValueChange = { dns = it; onDnsOverride(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = Slots.dnsOverrideHint,
            singleLine = true,
        )
        Text("Пусто — DNS из подписки.", modifier = Modifier.padding(top = 4.dp), color = skyFgSubtle, fontSize = 13.sp)
        Column(modifier = Modifier.card()) {
            SwitchRow("Системный DNS в xDNS", "Добавлять DNS-серверы сети к серверам xDNS", state.mixSystemDnsIntoXdns, onMixSystemDns)
        }
        SectionLabel("Идентификатор устройства")
        // The current id comes from DeviceIdentity and recomposes whenever a new value is stored
        // there.
        val hwid by DeviceIdentity.hwid.collectAsStateWithLifecycle()
        // Keyed on hwid: once DeviceIdentity stores a new value, through save or regenerate, the
        // field resets to it and drops unsaved edits.
        var hwidText by rememberSaveable(hwid) { mutableStateOf(hwid) }
        // Set only by a failed save. Editing the text or generating a new id clears it.
        var hwidRejected by remember { mutableStateOf(false) }
        OutlinedTextField(
            value = hwidText,
            onValueChange = { hwidText = it; hwidRejected = false },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = hwidRejected,
        )
        // The error text states the accepted format. Whether a value passes is decided by
        // DeviceIdentity.set alone.
        Text(
            if (hwidRejected) "Не сохранён: нужно 10–64 символа — латиница, цифры, «=» и «-»"
            else "Передаётся при загрузке подписок.",
            modifier = Modifier.padding(top = 4.dp),
            color = if (hwidRejected) skyDanger else skyFgSubtle,
            fontSize = 13.sp,
        )
        Column(modifier = Modifier.card()) {
            // set returns false for a value it refuses; the error flag is the inverse of that
            // result.
            SheetRow("Сохранить идентификатор", { hwidRejected = !DeviceIdentity.set(hwidText) })
            SheetRow("Создать новый", { DeviceIdentity.regenerate(); hwidRejected = false })
        }
    }
}

// Для разработчика: ссылки на отладочные страницы.
@Composable
private fun DeveloperPage(bottomInset: Dp, open: (SettingsSubScreen) -> Unit) {
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Для разработчика")
        Column(modifier = Modifier.card()) {
            SheetRow("Балансировщик", { open(SettingsSubScreen.BALANCERS) }, trailing = Slots.balancersChevron)
            SheetRow("Отчёты о здоровье", { open(SettingsSubScreen.HEALTH) }, trailing = Slots.healthChevron)
            SheetRow("Переподключения", { open(SettingsSubScreen.RECONNECTS) }, trailing = Slots.reconnectsChevron)
            SheetRow("Обход", { open(SettingsSubScreen.BYPASS) }, trailing = Slots.bypassChevron)
        }
    }
}

// Балансировщик: узлы обсерватории и смены выхода; пока страница открыта, данные опрашиваются по API.
@Composable
private fun BalancersPage(bottomInset: Dp) {
    val context = LocalContext.current
    val st by BalancerDebugStore.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the loop starts once when the page opens and runs until the page leaves
    // composition. Cancellation then stops it at delay.
    LaunchedEffect(Unit) {
        while (true) {
            // With no active local port, for example while disconnected, this round is skipped but
            // polling goes on, so data shows up soon after a connection.
            LocalSocks.activePort(context)?.let { refreshBalancerDebug(it) }
            delay(BALANCER_REFRESH_MS)
        }
    }
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Балансировщик")
        Column(modifier = Modifier.card()) {
            // The checked state comes from the store. A toggle writes through BalancerDebug, and
            // the switch moves once the store emits the new value.
            SwitchRow("Собирать данные", "Со следующего подключения", st.enabled) { BalancerDebug.setEnabled(context, it) }
            // The notify flag is read once on first composition and then updated locally in the
            // same step as the write, because it is not backed by a collected flow.
            var notify by remember { mutableStateOf(BalancerDebug.notifyOnSwitch(context)) }
            SwitchRow("Оповещать о смене узла", "Когда выход устойчиво сменился", notify) {
                notify = it
                BalancerDebug.setNotifyOnSwitch(context, it)
            }
        }
        // listOfNotNull leaves out the strategy and API error lines when they are null, while the
        // exit and node count lines are always shown. Example: no strategy, exit "a", 3 of 5
        // nodes, no error gives two lines.
        val summary = listOfNotNull(
            st.strategy?.let { "Стратегия: $it" },
            "Выход: ${st.currentTag ?: "не выбран"}",
            "Узлов: ${st.nodes.size} из ${st.configuredNodes}",
            st.lastApiError?.let { "API: $it" },
        )
        SectionLabel("Сейчас")
        Column(modifier = Modifier.card().padding(vertical = 8.dp)) {
            summary.forEach { Text(it, color = skyFgMuted, fontSize = 14.sp) }
        }
        if (st.nodes.isNotEmpty()) {
            SectionLabel("Узлы")
            Column(modifier = Modifier.card().padding(vertical = 4.dp)) {
                st.nodes.forEach { node ->
                    val (status, color) = when (node.alive) {
                        true -> (node.delayMs?.let { "$it мс" } ?: "жив") to skyOk
                        false -> (node.lastError ?: "не отвечает") to skyDanger
                        null -> "нет данных" to skyFgSubtle
                    }
                    // The current exit node is drawn in bold, and the dot takes the status color.
                    WhenRow(WhenLine(node.tag, "${node.tag} · $status", color, strong = node.tag == st.currentTag, dot = color))
                    (node.endpoint ?: node.techLine)?.let { Text(it, modifier = Modifier.padding(start = 18.dp), color = skyFgSubtle, fontSize = 12.sp) }
                }
            }
        }
        if (st.switches.isNotEmpty()) {
            SectionLabel("Смены выхода")
            Column(modifier = Modifier.card().padding(vertical = 4.dp)) {
                // Only the last 20 switches of the list are shown, in reverse order, so the last
                // entry in the list is at the top.
                st.switches.takeLast(20).asReversed().forEach { sw ->
                    WhenRow(WhenLine("${sw.atMillis}", "${sw.fromTag ?: "—"} → ${sw.toTag}", lead = clock(sw.atMillis)))
                }
            }
        }
    }
}

// Отчёты о здоровье: ручная отправка и журнал раундов.
@Composable
private fun HealthPage(bottomInset: Dp) {
    val context = LocalContext.current
    val log by HealthReporter.log.collectAsStateWithLifecycle()
    val busy by HealthReporter.busy.collectAsStateWithLifecycle()
    val waitingUntil by HealthReporter.waitingUntil.collectAsStateWithLifecycle()
    // Keyed on Unit, so the stored log is loaded once each time the page opens.
    LaunchedEffect(Unit) { HealthReporter.loadLog(context) }
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Отчёты о здоровье")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled while a send is running, so sends cannot overlap from this button.
            SkyGhostButton("Отправить сейчас", { HealthReporter.sendNowAsync(context) }, enabled = !busy, height = 44.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // busy wins over waiting. The waiting label compares against the wall clock at
            // composition time and only goes away on a later recomposition.
            when {
                busy -> InlineSpinner(color = skyAccent)
                waitingUntil > System.currentTimeMillis() -> Text("Ждём до ${clock(waitingUntil)}", color = skyFgMuted, fontSize = 14.sp)
            }
        }
        SectionLabel("Журнал")
        if (log.isEmpty()) Text("Пока пусто", color = skyFgSubtle, fontSize = 14.sp)
        log.forEach { entry ->
            Column(modifier = Modifier.card().padding(vertical = 8.dp)) {
                // Joins time, sub (or host when sub is blank), and status with the code when it is
                // non-zero, dropping blank parts. Example: sub "", host "h", status "sent", code
                // 200 gives "<time> · h · sent 200" in green.
                Text(
                    listOf(clock(entry.at), entry.sub.ifBlank { entry.host }, entry.status + if (entry.code != 0) " ${entry.code}" else "")
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = when (entry.status) {
                        "sent" -> skyOk
                        "failed", "rejected" -> skyDanger
                        else -> SkyFg
                    },
                    fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
                if (entry.note.isNotBlank()) Text(entry.note, color = skyFgMuted, fontSize = 13.sp)
            }
        }
    }
}

// Журнал переподключений: эпизоды проверки связи по шагам, экспорт и очистка.
@Composable
private fun ReconnectsPage(bottomInset: Dp) {
    val context = LocalContext.current
    // Runs after the first composition, so until init finishes the list shows whatever the flow
    // already holds.
    LaunchedEffect(Unit) { ReconnectJournal.init(context) }
    val episodes by ReconnectJournal.episodes.collectAsStateWithLifecycle()
    Column(modifier = pageModifier(bottomInset)) {
        PageTitle("Переподключения")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SkyGhostButton("Экспорт", { shareText(context, ReconnectJournal.exportText()) }, Modifier.weight(1f), R.drawable.ic_line_share, height = 44.dp)
            SkyGhostButton("Очистить", { ReconnectJournal.clear() }, Modifier.weight(1f), height = 44.dp)
        }
        if (episodes.isEmpty()) {
            Text("Сбоев связи не было", modifier = Modifier.padding(top = 16.dp), color = skyFgSubtle, fontSize = 14.sp)
        }
        // One card per episode, built from episodeLines with the episode's index in the list.
        episodes.forEachIndexed { i, episode ->
            Column(modifier = Modifier.card().padding(vertical = 8.dp)) {
                // key() keeps each row's identity tied to its line key inside the card, so rows
                // keep their state when steps are added to an episode.
                episodeLines(episode, i).forEach { line -> key(line.key) { WhenRow(line) } }
            }
        }
    }
}

/** Строки эпизода: заголовок, шаги со сдвигом от начала, итог (у живого — крутилка). */
private fun episodeLines(episode: ReconnectJournal.Episode, index: Int): List<WhenLine> = buildList {
    // The keys follow the pattern e0, e0.0, e0.1, …, e0.end, so they are unique within one
    // episode's card.
    add(WhenLine("e$index", "${clock(episode.startedAtMillis)} · ${episode.trigger}", SkyFg, strong = true))
    episode.steps.forEachIndexed { i, step ->
        val dot = when (step.kind) {
            ReconnectJournal.Kind.INFO -> skyFgSubtle
            ReconnectJournal.Kind.OK -> skyOk
            ReconnectJournal.Kind.FAIL -> skyDanger
        }
        // The lead column shows time since the episode began. Example: start 10_000 and step
        // 12_500 pass 2500 ms to ReconnectJournal.offset for formatting.
        add(WhenLine("e$index.$i", step.text, lead = ReconnectJournal.offset(step.atMillis - episode.startedAtMillis), dot = dot))
    }
    val outcome = episode.outcome
    // An episode without an outcome is still running and ends in a spinner row. Otherwise the
    // outcome is shown in bold, green or red by outcomeOk.
    add(
        if (outcome == null) WhenLine("e$index.end", "Идёт проверка…", spinner = skyAccent)
        else WhenLine("e$index.end", outcome, if (episode.outcomeOk) skyOk else skyDanger, strong = true),
    )
}

// Обход (olcrtc): экран обхода; согласие на VPN нужно только для цепочки через VPN.
@Composable
private fun BypassPage(bottomInset: Dp) {
    val context = LocalContext.current
    // viewModel returns the instance already held by the nearest ViewModelStoreOwner, creating it
    // through the factory only the first time.
    val vpnUiState by viewModel<VpnViewModel>(factory = VpnViewModel.factory(context)).uiState.collectAsStateWithLifecycle()
    // The result callback is empty: the outcome is not read here, and the user presses connect
    // again afterwards.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    BypassScreen(Modifier.fillMaxSize().padding(bottom = bottomInset), vpnUiState) {
        // Без согласия открываем системный запрос; «Подключить» нажимают снова после него.
        val intent = VpnService.prepare(context)
        // VpnService.prepare returns null once the app already holds VPN consent; otherwise it
        // returns the system consent intent, which is launched here.
        if (intent != null) consent.launch(intent)
        // The lambda returns true only when consent is already granted, which tells BypassScreen
        // it may go ahead now.
        intent == null
    }
}

// Строка «когда»: сдвиг, точка или крутилка, текст.
@Composable
private fun WhenRow(line: WhenLine) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The lead has a fixed 64 dp width with tabular figures, so times and offsets line up
        // across rows.
        if (line.lead != null) {
            Text(
                line.lead, modifier = Modifier.width(64.dp), color = skyFgSubtle, fontSize = 12.sp,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
        }
        when {
            // When a line has both, the spinner wins over the dot. The spacer below is added only
            // when either one was drawn.
            line.spinner != null -> InlineSpinner(color = line.spinner)
            line.dot != null -> Box(modifier = Modifier.padding(horizontal = 4.dp).size(6.dp).clip(CircleShape).background(line.dot))
        }
        if (line.spinner != null || line.dot != null) Spacer(modifier = Modifier.width(8.dp))
        Text(
            line.text, color = line.color, fontSize = 13.sp, lineHeight = 18.sp,
            fontWeight = if (line.strong) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// --- Общие детали страниц настроек и приложений ---

/** Прокручиваемая страница с отступом над системной панелью. */
@Composable
internal fun pageModifier(bottomInset: Dp): Modifier = Modifier
    .fillMaxSize()
    .verticalScroll(rememberScrollState())
    .padding(start = 16.dp, end = 16.dp, bottom = bottomInset + 24.dp)

/** Карточка группы строк. */
internal fun Modifier.card(): Modifier = this
    .padding(top = 8.dp)
    .fillMaxWidth()
    .clip(RoundedCornerShape(16.dp))
    .background(SkySurface)
    .padding(horizontal = 12.dp)

@Composable
internal fun PageTitle(title: String) {
    // Titles are limited to one line and cut with an ellipsis, so the layout keeps its height on
    // narrow screens.
    Text(
        title,
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp).skyText(LocalSkyTextMask.current, "s_title"),
        color = SkyFg, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(top = 20.dp, start = 4.dp), color = skyFgMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

// Строка с переключателем; нажимается вся строка.
@Composable
internal fun SwitchRow(title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the whole row makes the full row the tap target and labels it a switch for
    // accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SkyFg, fontSize = 16.sp)
            if (subtitle != null) Text(subtitle, color = skyFgMuted, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // onCheckedChange = null makes the Switch draw-only, so taps go to the row's toggleable
        // and the switch is not a second click target.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = skyInk, checkedTrackColor = skyAccent, checkedBorderColor = skyAccent,
                uncheckedThumbColor = skySwitchKnobOff, uncheckedTrackColor = SkySurface2, uncheckedBorderColor = skyLineStrong,
            ),
        )
    }
}

// Вариант из нескольких: кружок выбора, заголовок, пояснение.
@Composable
internal fun ChoiceRow(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio mark is drawn by hand: a 20 dp ring with a 2 dp border, and inside 5 dp of
        // padding a 10 dp dot filled with the accent color only when selected.
        Box(
            modifier = Modifier.size(20.dp).border(2.dp, if (selected) skyAccent else skyLineStrong, CircleShape).padding(5.dp)
                .clip(CircleShape).background(if (selected) skyAccent else Color.Transparent),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SkyFg, fontSize = 16.sp)
            if (subtitle != null) Text(subtitle, color = skyFgMuted, fontSize = 13.sp)
        }
    }
}

// Сегмент переключателя вкладок.
@Composable
private fun Segment(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Background and clip are applied before selectable, so the tab shading and ripple share the
    // rounded shape, and the inner 8 dp padding stays part of the tap area.
    Text(
        text,
        modifier = modifier
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) SkySurface2 else Color.Transparent)
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .padding(vertical = 8.dp),
        color = if (selected) SkyFg else skyFgMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/**
 * Day and month without a year, in the device's default time zone. A fresh formatter per call
 * means no SimpleDateFormat, which is not thread-safe, is shared.
 */
private fun clock(millis: Long): String = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(Date(millis))

/**
 * Puts plain text on the clipboard with the label "log", then shows a confirmation toast.
 */
private fun copyText(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("log", text))
    SkyToasts.show("Скопировано", ToastTone.OK)
}

/**
 * The system chooser is shown with no title. Any exception from starting it, such as no app able
 * to take the text, is caught and ignored.
 */
private fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}

/**
 * The balancer page polls every 2 s while open, so a lower value means more API requests.
 */
private const val BALANCER_REFRESH_MS = 2_000L
