/*
 * Runs the app's single Compose UI. MainActivity wraps its base context through
 * StableDisplayScale, holds the splash until AppStartGate.ready is set or 1.2 s pass, and turns an
 * auto_connect intent extra into an AutoConnectBus request. RaldazaCloudApp takes three
 * activity-scoped view models and collects their state. It picks what to show from saveable flags
 * (screenName, showSettings, showAddSubscription, showQrScanner), not from a navigation library.
 * Connect actions go through VpnService.prepare and one shared consent launcher before they reach
 * VpnViewModel, while LaunchedEffects react to state for toasts, the start gate, forced-update
 * reminders and a stalled-download reconnect. Inside one Box the background, the current screen,
 * the toast host and three overlays are composed in that order, so each later one draws on top.
 */
package cloud.raldaza.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.ui.StableDisplayScale
import cloud.raldaza.app.ui.components.AddSubscriptionOverlay
import cloud.raldaza.app.ui.components.ConfigPreviewOverlay
import cloud.raldaza.app.ui.components.DebugTraceOverlay
import cloud.raldaza.app.ui.components.SkyToastHost
import cloud.raldaza.app.ui.components.SkyToasts
import cloud.raldaza.app.ui.components.ToastTone
import cloud.raldaza.app.ui.cute.PinkCatBackground
import cloud.raldaza.app.ui.screen.AddSubscriptionSheetHost
import cloud.raldaza.app.ui.screen.ConnectionDetailsScreen
import cloud.raldaza.app.ui.screen.HomeScreen
import cloud.raldaza.app.ui.screen.HomeServerList
import cloud.raldaza.app.ui.screen.LocalSkyTextMask
import cloud.raldaza.app.ui.screen.QrScannerScreen
import cloud.raldaza.app.ui.screen.SettingsScreen
import cloud.raldaza.app.ui.screen.SettingsState
import cloud.raldaza.app.ui.screen.UpdateDialog
import cloud.raldaza.app.ui.screen.homePhase
import cloud.raldaza.app.ui.screen.rememberHomeMetrics
import cloud.raldaza.app.ui.screen.skyMode
import cloud.raldaza.app.ui.sky.SkyBackground
import cloud.raldaza.app.ui.sky.SkyNight
import cloud.raldaza.app.ui.sky.SkyTextMask
import cloud.raldaza.app.ui.theme.RaldazaCloudTheme
import cloud.raldaza.app.ui.theme.SkyBg
import cloud.raldaza.app.ui.theme.SkySheet
import cloud.raldaza.app.ui.theme.SkySystemBars
import cloud.raldaza.app.ui.theme.SkyThemes
import cloud.raldaza.app.ui.util.pluralCount
import cloud.raldaza.app.ui.viewmodel.AppRoutingUiState
import cloud.raldaza.app.ui.viewmodel.AppRoutingViewModel
import cloud.raldaza.app.ui.viewmodel.ConnectionState
import cloud.raldaza.app.ui.viewmodel.UpdateViewModel
import cloud.raldaza.app.ui.viewmodel.VpnViewModel
import cloud.raldaza.app.ui.viewmodel.serverPingKey
import cloud.raldaza.app.vpn.BackgroundGuard
import java.io.File
import kotlinx.coroutines.delay

/**
 * Single activity; every screen is a composable inside RaldazaCloudApp, and the activity itself
 * only handles the splash, the display scale and auto-connect intents.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Boolean intent extra; true asks for a connection on create or on a new intent, and a
         * missing or false value does nothing.
         */
        const val EXTRA_AUTO_CONNECT = "auto_connect"
    }

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is installed before the activity uses any context, so every resource
        // and configuration lookup here goes through what StableDisplayScale.wrap returns.
        super.attachBaseContext(StableDisplayScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate so that the splash library can take
        // over the starting window.
        val splashScreen = installSplashScreen()
        // uptimeMillis is monotonic, so a change of the wall clock does not stretch or cut the
        // timeout.
        val splashStartedAt = SystemClock.uptimeMillis()
        // Keep the splash until startup is ready, but no longer than 1.2 s.
        splashScreen.setKeepOnScreenCondition {
            // The condition is polled while the splash is drawn. With ready still false, the
            // splash stays up at 900 ms but is released at 1200 ms regardless.
            !AppStartGate.ready &&
                SystemClock.uptimeMillis() - splashStartedAt < SPLASH_HOLD_MAX_MS
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Checked on create as well, so a cold start that carries the extra also triggers a
        // connect once the UI collects AutoConnectBus.
        handleAutoConnectIntent(intent)
        setContent {
            RaldazaCloudTheme {
                RaldazaCloudApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent for an instance that is already
        // running.
        setIntent(intent)
        handleAutoConnectIntent(intent)
    }

    private fun handleAutoConnectIntent(intent: Intent?) {
        // Compared with true because the intent may be null; a missing extra falls back to false.
        if (intent?.getBooleanExtra(EXTRA_AUTO_CONNECT, false) == true) {
            AutoConnectBus.request()
        }
    }
}

/**
 * Upper bound on the splash hold, used by the keep condition.
 */
private const val SPLASH_HOLD_MAX_MS = 1200L

/**
 * Period for reopening the update dialog while a forced update is pending. If the user closes it
 * at any moment, it comes back within 45 s.
 */
private const val FORCED_UPDATE_REMIND_MS = 45_000L

/**
 * Root composable. The screen flags live in rememberSaveable, so they survive recreation. The view
 * models come from the activity's ViewModelStore, so their factories run only when no instance
 * exists yet.
 */
@Composable
fun RaldazaCloudApp() {
    val context = LocalContext.current
    val vpnViewModel: VpnViewModel = viewModel(factory = VpnViewModel.factory(context))
    val updateViewModel: UpdateViewModel = viewModel(factory = UpdateViewModel.Factory(context))
    val appRoutingViewModel: AppRoutingViewModel = viewModel(factory = AppRoutingViewModel.Factory(context))
    // collectAsStateWithLifecycle stops collecting below STARTED and resumes with the latest
    // value.
    val uiState by vpnViewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reports UI visibility to VpnViewModel on ON_START and ON_STOP. The effect is keyed on the
    // owner, so the observer moves to a new owner if the owner changes and is removed on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vpnViewModel.setUiVisible(true)
                Lifecycle.Event.ON_STOP -> vpnViewModel.setUiVisible(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()
    val updateCheckMessage by updateViewModel.checkMessage.collectAsStateWithLifecycle()
    var showUpdateDialog by rememberSaveable { mutableStateOf(false) }
    var showQrScanner by rememberSaveable { mutableStateOf(false) }
    // Экран хранится по имени AppScreen; неизвестное имя — главная.
    var screenName by rememberSaveable { mutableStateOf(AppScreen.HOME.name) }
    // Example: a saved "APPS" restores AppScreen.APPS, and a name that matches no entry gives
    // HOME.
    val screen = AppScreen.entries.firstOrNull { it.name == screenName } ?: AppScreen.HOME
    var showAddSubscription by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Pink Cat: вне чистой главной и QR-сканера фон — цвета листа.
    val pinkCatSplash = SkyThemes.current.pinkCat &&
        !showQrScanner &&
        (screen != AppScreen.HOME || showSettings)
    val appBackground = if (pinkCatSplash) SkySheet else SkyBg
    SkySystemBars(appBackground)
    val scope = rememberCoroutineScope()

    // Согласие на VPN общее для двух кнопок: после него запускаем то, что просили.
    var autoSelectAfterConsent by remember { mutableStateOf(false) }
    // autoSelectAfterConsent uses plain remember, so it does not survive recreation. The callback
    // reads it to choose between connectAutoSelect and connect, and only a RESULT_OK result leads
    // to a connect.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            if (autoSelectAfterConsent) vpnViewModel.connectAutoSelect(context) else vpnViewModel.connect(context)
        }
        // Cleared whatever the result, so a refused auto-select does not make the next plain
        // toggle auto-select.
        autoSelectAfterConsent = false
    }
    // POST_NOTIFICATIONS (API 33+) запрашиваем один раз, при первом подключении.
    val notificationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* отказ не блокирует подключение */ }
    // On grant the scanner opens at once; a refusal only shows an info toast.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            showQrScanner = true
        } else {
            SkyToasts.show("Разрешите камеру для сканирования QR-кода", ToastTone.INFO)
        }
    }

    // Saveable, and set before the permission check, so the request fires at most once while this
    // saved state lasts, even when the permission was already granted or is then denied.
    var notificationsRequested by rememberSaveable { mutableStateOf(false) }
    // Example: on API 32 nothing happens. On API 33 the first call launches the request if the
    // permission is not granted, and every later call returns at once.
    val requestNotificationsOnce: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsRequested) {
            notificationsRequested = true
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Chooses the button's action from the current uiState. With no server while disconnected, it
    // steers the user to setup; otherwise it disconnects, cancels or connects depending on the
    // state.
    val toggleConnection: () -> Unit = {
        val hasServer = uiState.selectedServer != null
        if (!hasServer && uiState.connectionState == ConnectionState.DISCONNECTED) {
            // Пусто: ведём к добавлению подписки (или к выбору серверов, если они уже есть).
            screenName = AppScreen.HOME.name
            // With no subscriptions the add sheet opens; with subscriptions but no selected
            // server, the server list on home opens instead.
            if (uiState.subscriptions.isEmpty()) {
                showAddSubscription = true
            } else {
                showSettings = true
            }
            SkyToasts.show("Добавьте подписку или выберите сервер", ToastTone.INFO)
        } else {
            // Also runs before disconnect and cancel; after the first call it does nothing.
            requestNotificationsOnce()
            when (uiState.connectionState) {
                ConnectionState.CONNECTED -> vpnViewModel.disconnect(context)
                ConnectionState.CONNECTING -> vpnViewModel.cancelConnection(context)
                ConnectionState.DISCONNECTED -> {
                    // prepare returns null once consent has been given. Otherwise its intent goes
                    // through the launcher with autoSelectAfterConsent left false, so the callback
                    // calls connect.
                    val intent = VpnService.prepare(context)
                    if (intent != null) vpnPermissionLauncher.launch(intent)
                    else vpnViewModel.connect(context)
                }
            }
        }
    }

    // Подключение с автовыбором сервера.
    val connectAutoSelect: () -> Unit = {
        if (uiState.connectionState == ConnectionState.DISCONNECTED) {
            // Only reached while disconnected; in any other state the call does nothing.
            requestNotificationsOnce()
            val intent = VpnService.prepare(context)
            if (intent != null) {
                // Set before the launch so that the shared callback picks connectAutoSelect on
                // RESULT_OK.
                autoSelectAfterConsent = true
                vpnPermissionLauncher.launch(intent)
            } else vpnViewModel.connectAutoSelect(context)
        }
    }

    // Отложенный автоконнект из AutoConnectBus.
    val autoPending by AutoConnectBus.pending.collectAsStateWithLifecycle()
    // The flag is consumed first, so the key flips back to false and that rerun does nothing. A
    // request that arrives while not disconnected is dropped, and with no server toggleConnection
    // opens setup instead.
    LaunchedEffect(autoPending) {
        if (autoPending) {
            AutoConnectBus.consume()
            if (uiState.connectionState == ConnectionState.DISCONNECTED) toggleConnection()
        }
    }

    // Первое подключение — один раз просим исключить приложение из экономии батареи.
    LaunchedEffect(uiState.connectionState) {
        // Reruns on every connection-state change and calls BackgroundGuard each time the state
        // becomes CONNECTED; maybePromptBatteryOnce decides whether the prompt is shown only once.
        if (uiState.connectionState == ConnectionState.CONNECTED) BackgroundGuard.maybePromptBatteryOnce(context)
    }

    // Показать сообщение тостом и очистить.
    LaunchedEffect(uiState.toastMessage) {
        // Null or blank messages are ignored and left in state; clearError is called only after a
        // non-blank message has been shown.
        uiState.toastMessage?.let {
            if (it.isNotBlank()) {
                SkyToasts.show(it)
                vpnViewModel.clearError()
            }
        }
    }

    // Same pattern for update-check messages: a non-blank message is shown, then cleared in the
    // view model.
    LaunchedEffect(updateCheckMessage) {
        updateCheckMessage?.let {
            if (it.isNotBlank()) {
                SkyToasts.show(it)
                updateViewModel.clearCheckMessage()
            }
        }
    }

    // Подписки загружены — открываем стартовый шлюз.
    LaunchedEffect(uiState.subscriptionsLoaded) {
        // Only ever set to true here; once the gate is open, nothing in this file closes it again.
        if (uiState.subscriptionsLoaded) AppStartGate.ready = true
    }
    LaunchedEffect(screen) {
        // Tells the view model whether the details screen is showing; reruns on each screen
        // change.
        vpnViewModel.setTrafficScreenVisible(screen == AppScreen.DETAILS)
    }
    LaunchedEffect(updateState.forced, updateState.status) {
        // No reminders unless the update is forced and its status is not IDLE.
        if (!updateState.forced || updateState.status == UpdateInfo.Status.IDLE) return@LaunchedEffect
        // The loop ends only when forced or status changes, because that cancels this coroutine.
        // Example: if the user dismisses the dialog 10 s after it opened, it returns at 45 s.
        while (true) {
            showUpdateDialog = true
            delay(FORCED_UPDATE_REMIND_MS)
        }
    }
    // Загрузка обновления застряла: одна попытка подключить VPN за период застревания.
    var autoConnectTriedForStall by remember { mutableStateOf(false) }
    // Keyed on status, stalled and connection state, so it reruns when a stall starts or ends and
    // after each connection change.
    LaunchedEffect(
        updateState.status,
        updateState.stalled,
        uiState.connectionState,
    ) {
        val stalledDownload =
            updateState.status == UpdateInfo.Status.DOWNLOADING && updateState.stalled
        // Clearing the flag here gives each new stall period its own single attempt.
        if (!stalledDownload) {
            autoConnectTriedForStall = false
            return@LaunchedEffect
        }
        // Connects only when all hold: disconnected, a server is selected, no attempt was made in
        // this stall, and VPN consent already exists. This path never opens the consent dialog.
        if (
            uiState.connectionState == ConnectionState.DISCONNECTED &&
            uiState.selectedServer != null &&
            !autoConnectTriedForStall &&
            VpnService.prepare(context) == null
        ) {
            autoConnectTriedForStall = true
            vpnViewModel.connect(context)
        }
    }
    // showUpdateDialog may stay true while the status is IDLE. The dialog is hidden then and
    // reappears once the status leaves IDLE.
    if (showUpdateDialog && updateState.status != UpdateInfo.Status.IDLE) {
        UpdateDialog(
            info = updateState,
            onDismiss = { showUpdateDialog = false },
            onDownload = { updateViewModel.startDownload() },
            onInstall = { updateViewModel.installApk() },
        )
    }

    // The scanner replaces the whole UI, since returning here skips the back handlers, background,
    // screens and overlays. A scan closes the scanner and passes the text to addSubscription.
    if (showQrScanner) {
        QrScannerScreen(
            onResult = { scanned ->
                showQrScanner = false
                vpnViewModel.addSubscription(scanned)
            },
            onDismiss = { showQrScanner = false }
        )
        return
    }

    // The two conditions never hold together, so at most one handler is enabled. Off home, back
    // returns to HOME; on home with settings open, back closes them; otherwise the system handles
    // back.
    BackHandler(enabled = screen != AppScreen.HOME) {
        screenName = AppScreen.HOME.name
    }
    BackHandler(enabled = screen == AppScreen.HOME && showSettings) {
        showSettings = false
    }

    val metrics = rememberHomeMetrics()
    val density = LocalDensity.current
    val homePhase = homePhase(uiState)
    // Shared by the home screen, the server list and the details screen. Both actions identify the
    // server by serverPingKey(subscription, server).
    val onTraceServer: (Subscription, ServerConfig) -> Unit = { subscription, server ->
        vpnViewModel.runDebugTrace(context, server, serverPingKey(subscription, server))
    }
    val onPreviewServer: (Subscription, ServerConfig) -> Unit = { subscription, server ->
        vpnViewModel.previewServerConfig(context, server, serverPingKey(subscription, server))
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(appBackground), contentAlignment = Alignment.TopStart) {
        // One mask instance is shared by the sky background and the screens, and it is kept across
        // recompositions.
        val skyTextMask = remember { SkyTextMask() }
        // The crest and both night blends use the same easing and the same 360 ms duration, so
        // they move together.
        val skyEasing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
        // Target by screen: HOME uses listCrest with settings open and crest otherwise, DETAILS
        // uses detailsCrest, and SETTINGS and APPS use settingsCrest.
        val crest by animateDpAsState(
            targetValue = when (screen) {
                AppScreen.HOME -> if (showSettings) metrics.listCrest else metrics.crest
                AppScreen.DETAILS -> metrics.detailsCrest
                else -> metrics.settingsCrest
            },
            animationSpec = tween(360, easing = skyEasing),
            label = "planet_crest",
        )
        // Night blends run from 0 to 1. The list blend targets 1 only on home with settings open,
        // and the details blend only on DETAILS; during a transition both can be partial.
        val listNightAmt by animateFloatAsState(
            targetValue = if (screen == AppScreen.HOME && showSettings) 1f else 0f,
            animationSpec = tween(360, easing = skyEasing),
            label = "night_list",
        )
        val detailsNightAmt by animateFloatAsState(
            targetValue = if (screen == AppScreen.DETAILS) 1f else 0f,
            animationSpec = tween(360, easing = skyEasing),
            label = "night_details",
        )
        // With pinkCatSplash nothing is drawn, so only the Box's SkySheet fill shows. Other Pink
        // Cat cases draw PinkCatBackground, with the home gradient only on plain home. All
        // remaining cases draw the animated sky.
        if (pinkCatSplash) {
            Unit
        } else if (SkyThemes.current.pinkCat) {
            // Градиент Pink Cat — только на чистой главной.
            PinkCatBackground(
                if (screen == AppScreen.HOME && !showSettings) SkyThemes.current.homeGradient else null,
            )
        } else {
            // crest and night are passed as lambdas, so the animated values are read whenever
            // SkyBackground calls them. The night starts from Home, moves toward Details by
            // detailsNightAmt, then toward List by listNightAmt.
            SkyBackground(
                mode = skyMode(homePhase),
                crest = { with(density) { crest.toPx() } },
                night = {
                    SkyNight.Home
                        .mix(SkyNight.Details, detailsNightAmt)
                        .mix(SkyNight.List, listNightAmt)
                },
                textMask = skyTextMask,
                topFade = with(density) { (metrics.top + 12.dp).toPx() },
            )
        }

        when (screen) {
            AppScreen.HOME -> {
                // Routing state is collected only while HOME is composed, and the apps summary is
                // recomputed only when that state changes.
                val appRoutingState by appRoutingViewModel.uiState.collectAsStateWithLifecycle()
                val apps = remember(appRoutingState) { appsFact(appRoutingState) }
                // The arguments are positional, so their order must match HomeScreen's parameters.
                // The trailing lambda builds the server list with the modifier that HomeScreen
                // supplies.
                HomeScreen(
                    uiState,
                    updateState,
                    metrics,
                    skyTextMask,
                    apps,
                    showSettings,
                    { showSettings = it },
                    toggleConnection,
                    connectAutoSelect,
                    vpnViewModel::recheckConnectionPing,
                    { showAddSubscription = true },
                    { showUpdateDialog = true },
                    { updateViewModel.installApk() },
                    { screenName = AppScreen.SETTINGS.name },
                    { screenName = AppScreen.APPS.name },
                    { screenName = AppScreen.DETAILS.name },
                    onTraceServer,
                    onPreviewServer,
                ) { listModifier ->
                    HomeServerList(
                        uiState,
                        homePhase,
                        metrics.compact,
                        { subscription, server -> vpnViewModel.selectServer(context, subscription, server) },
                        onTraceServer,
                        onPreviewServer,
                        vpnViewModel::refreshSubscription,
                        vpnViewModel::consumeRefreshOutcome,
                        vpnViewModel::pingSubscription,
                        { vpnViewModel.removeSubscription(context, it) },
                        vpnViewModel::toggleSubscriptionExpanded,
                        vpnViewModel::moveSubscriptionUp,
                        vpnViewModel::moveSubscriptionDown,
                        listModifier,
                    )
                }
                // The add sheet is shown only on HOME. Its QR action opens the scanner directly
                // when the camera permission is held; otherwise it asks, and the launcher callback
                // opens the scanner or shows a toast.
                if (showAddSubscription) {
                    AddSubscriptionSheetHost(
                        uiState.isLoading,
                        { showAddSubscription = false },
                        vpnViewModel::addSubscription,
                        {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                showQrScanner = true
                            } else {
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                    )
                }
            }
            AppScreen.DETAILS -> {
                // onBack here only changes screenName; the system back button is handled by the
                // BackHandler above.
                ConnectionDetailsScreen(
                    uiState = uiState,
                    metrics = metrics,
                    textMask = skyTextMask,
                    onBack = { screenName = AppScreen.HOME.name },
                    onRecheckPing = { vpnViewModel.recheckConnectionPing() },
                    onPingSelected = { vpnViewModel.pingSelectedServer() },
                    onRunSpeedTest = { vpnViewModel.runSpeedTest() },
                    onDebugServer = onTraceServer,
                    onShowServerConfig = onPreviewServer,
                )
            }
            else -> CompositionLocalProvider(LocalSkyTextMask provides skyTextMask) {
                // SETTINGS and APPS share SettingsScreen. Keying on screen drops its remembered
                // state when switching between them, and the screen receives screen == APPS as a
                // flag. It also receives the shared mask through LocalSkyTextMask.
                key(screen) {
                    SettingsScreen(
                        SettingsState(
                            uiState.autoPingOnStart,
                            uiState.resolveExitOnPing,
                            uiState.checkUrl,
                            uiState.dnsOverride,
                            uiState.mixSystemDnsIntoXdns,
                            uiState.developerModeEnabled,
                            uiState.speedUnit,
                            uiState.showTrafficGraph,
                            uiState.reconnectPriority,
                            homePhase,
                            uiState.sessionStartedAtRealtime,
                        ),
                        updateViewModel,
                        appRoutingViewModel,
                        vpnViewModel::setAutoPingOnStart,
                        vpnViewModel::setResolveExitOnPing,
                        vpnViewModel::setCheckUrl,
                        vpnViewModel::setDnsOverride,
                        vpnViewModel::setMixSystemDnsIntoXdns,
                        vpnViewModel::setDeveloperModeEnabled,
                        vpnViewModel::setSpeedUnit,
                        vpnViewModel::setShowTrafficGraph,
                        vpnViewModel::setReconnectPriority,
                        { vpnViewModel.connect(context) },
                        { showUpdateDialog = true },
                        { screenName = AppScreen.HOME.name },
                        Modifier.fillMaxSize().statusBarsPadding(),
                        screen == AppScreen.APPS,
                        metrics.bottom,
                    )
                }
            }
        }

        // Placed after the screens so that toasts draw over them. On HOME the host sits at
        // noticeTop + 2 dp with 16 dp sides; on other screens it sits at top + 6 dp with 56 dp
        // sides.
        SkyToastHost(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = if (screen == AppScreen.HOME) metrics.noticeTop + 2.dp else metrics.top + 6.dp)
                .padding(horizontal = if (screen == AppScreen.HOME) 16.dp else 56.dp),
        )

        // The three overlays fill the Box and come last, so they draw above the screens and
        // toasts. Each takes its state from uiState.
        AddSubscriptionOverlay(
            flow = uiState.addFlow,
            onDismiss = { vpnViewModel.dismissAddFlow() },
            modifier = Modifier.fillMaxSize(),
        )
        // Share sends a file only when filePath is set, and it consumes the trace either way.
        DebugTraceOverlay(
            state = uiState.debugTrace,
            onDismiss = { vpnViewModel.consumeDebugTrace() },
            onShare = {
                uiState.debugTrace.filePath?.let { shareDebugTrace(context, File(it)) }
                vpnViewModel.consumeDebugTrace()
            },
            onCancel = { vpnViewModel.cancelDebugTrace() },
            modifier = Modifier.fillMaxSize(),
        )
        // Copy puts the JSON on the clipboard under the label xray-config. If the clipboard
        // service is null, nothing is copied, but the toast still appears.
        ConfigPreviewOverlay(
            state = uiState.configPreview,
            onDismiss = { vpnViewModel.dismissConfigPreview() },
            onCopy = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("xray-config", uiState.configPreview.json))
                Toast.makeText(context, "Конфигурация скопирована", Toast.LENGTH_SHORT).show()
            },
            onShare = { shareConfigJson(context, uiState.configPreview.serverName, uiState.configPreview.json) },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Builds the title and subtitle for the apps row from routing state. Example: mode ONLY_SELECTED
 * with 3 installed effective packages gives "Через VPN только" and pluralCount(3, ...).
 * forcedFullTunnel takes priority over any mode.
 */
private fun appsFact(ui: AppRoutingUiState): Pair<String, String> {
    val installedPackages = ui.apps.mapTo(mutableSetOf()) { it.packageName }
    // До загрузки списка приложений считаем по effectivePackages.
    val count = if (installedPackages.isEmpty()) {
        ui.effectivePackages.size
    } else {
        ui.effectivePackages.count { it in installedPackages }
    }
    // Order matters: forcedFullTunnel is checked before mode. In ONLY_SELECTED a zero count reads
    // "не выбраны" rather than the "нет приложений" used otherwise.
    return when {
        ui.forcedFullTunnel -> "Всегда без VPN" to "нет приложений"
        ui.mode == SplitTunnelMode.ONLY_SELECTED -> "Через VPN только" to
            if (count == 0) "не выбраны"
            else pluralCount(count, "приложение", "приложения", "приложений")
        count == 0 -> "Всегда без VPN" to "нет приложений"
        else ->
            "Всегда без VPN" to pluralCount(count, "приложение", "приложения", "приложений")
    }
}

// Поделиться конфигом Xray JSON файлом из кэша (logs/) через FileProvider.
private fun shareConfigJson(context: Context, serverName: String, json: String) {
    // A blank JSON returns without doing anything, and no toast is shown.
    if (json.isBlank()) return
    // Any exception while writing the file, looking up the URI or starting the chooser ends in the
    // failure toast.
    runCatching {
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        // Each character outside A-Z, a-z, 0-9, dot, underscore and dash becomes an underscore,
        // then the first 40 characters are kept. Example: "My Server #1" gives "My_Server__1", and
        // an empty name gives "server".
        val safe = serverName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40).ifBlank { "server" }
        // Names that clean up to the same string share one file, which is overwritten.
        val file = File(dir, "xray-config-$safe.json").apply { writeText(json) }
        // getUriForFile throws if the file lies outside the paths configured for this authority,
        // which ends in onFailure.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the chosen receiver read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Конфигурация Xray").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        Toast.makeText(context, "Не удалось поделиться конфигурацией", Toast.LENGTH_SHORT).show()
    }
}

// Поделиться debug-трейсом как файлом text/plain.
private fun shareDebugTrace(context: Context, file: File) {
    // Unlike shareConfigJson, any failure here is dropped without a toast.
    runCatching {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The file name doubles as the subject line.
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, "Отправить debug-трейс")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
