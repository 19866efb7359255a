package cloud.raldaza.app.ui.viewmodel

import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.model.Subscription
import cloud.raldaza.app.ui.ReconnectPriority
import cloud.raldaza.app.ui.SpeedUnit
import cloud.raldaza.app.vpn.ExitInfo
import cloud.raldaza.app.vpn.net.DeviceNetwork
import cloud.raldaza.app.vpn.net.NetworkMode

/**
 * Immutable snapshot of the whole VPN screen. Every field has a default, so VpnUiState() on its
 * own is a valid starting state: disconnected, nothing selected, no error and subscriptions not
 * yet loaded. As a data class it gets structural equality and copy(), so changes are made by
 * copying with new values; two snapshots with equal fields compare equal. Some fields come in
 * pairs that should be set together: hasConnectionError with connectionErrorReason, and
 * connectionState with sessionStartedAtRealtime, which is null while the VPN is off. The session
 * start uses SystemClock.elapsedRealtime(), so the session timer is not affected when the user
 * changes the wall clock. pingResults and serverExitInfo are keyed by server address, while the
 * sets and refreshOutcomes are keyed by subscription key. homeSnapshot only covers rendering until
 * subscriptionsLoaded becomes true.
 */
data class VpnUiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    /** Подпись текущей фазы соединения; null — ни одной фазы ещё не было. */
    val connectionStageText: String? = null,
    val selectedServer: ServerConfig? = null,
    /** Стабильный идентификатор выбранного сервера. Null — ничего не выбрано. */
    val selectedServerKey: String? = null,
    val servers: List<ServerConfig> = emptyList(),
    val subscriptions: List<Subscription> = emptyList(),
    /** true после первой загрузки подписок. */
    val subscriptionsLoaded: Boolean = false,

    /** Снимок главного экрана для мгновенного рендера до [subscriptionsLoaded]. */
    val homeSnapshot: HomeSnapshot? = null,
    val traffic: VpnTrafficState = VpnTrafficState(),
    val pingResults: Map<String, Long?> = emptyMap(), // адрес -> задержка в мс; null — сервер не ответил
    /** Причина недоступности сервера по результатам пинга. */
    val serverPingErrors: Map<String, String> = emptyMap(),
    /** Плитки автовыбора. Null — автовыбор ничего не замерял и рисовать нечего. */
    val autoSelectDots: List<AutoSelectDot>? = null,
    /** Выходной IP и геолокация за адресом сервера, узнанные при пинге. */
    val serverExitInfo: Map<String, ExitInfo> = emptyMap(),
    val isPinging: Boolean = false,
    /** Ключи подписок, чей пул сейчас пингуется отдельно от общего пинга. */
    val pingingSubscriptions: Set<String> = emptySet(),
    /** Ключи свёрнутых карточек подписок. */
    val collapsedSubscriptions: Set<String> = emptySet(),
    val isPingingSelected: Boolean = false,

    /** Идёт проверка соединения. */
    val isCheckingConnection: Boolean = false,

    /** Идёт перемер пинга. */
    val isRevalidatingPing: Boolean = false,

    /** Пинг выбранного сервера; null — выбранного нет или он не измерялся. */
    val selectedServerPing: Long? = null,
    /** Выборка последних замеров пинга текущей сессии. */
    val connectionPingStats: PingStats? = null,
    val isLoading: Boolean = false,
    /** Ключи подписок, которые сейчас обновляются. */
    val refreshingSubscriptions: Set<String> = emptySet(),

    /** Итог последнего обновления подписки: true — успех, false — была ошибка. */
    val refreshOutcomes: Map<String, Boolean> = emptyMap(),

    /** Ключ сервера, который сейчас применяется. */
    val applyingServerKey: String? = null,
    /** Пинговать подписки в фоне при запуске. */
    val autoPingOnStart: Boolean = false,
    /** Определять выходной IP сервера при пинге. */
    val resolveExitOnPing: Boolean = true,
    /** Адрес страницы проверки связи. */
    val checkUrl: String = "https://cp.cloudflare.com/",
    /** DNS-сервер, переопределяющий DNS туннеля. Пусто — режим выключен. */
    val dnsOverride: String = "",
    /** Добавлять ли системный DNS в DNS Xray. */
    val mixSystemDnsIntoXdns: Boolean = true,
    /** Режим разработчика. */
    val developerModeEnabled: Boolean = false,
    /** Единица отображения скорости трафика. */
    val speedUnit: SpeedUnit = SpeedUnit.BITS,
    /** Показывать график трафика. */
    val showTrafficGraph: Boolean = true,
    /** Настойчивость авто-реконнекта. */
    val reconnectPriority: ReconnectPriority = ReconnectPriority.DEFAULT,
    val toastMessage: String? = null,
    /** true после провала коннекта; причина — в [connectionErrorReason]. */
    val hasConnectionError: Boolean = false,
    /** Человеческая причина провала коннекта. Null — ошибки нет. */
    val connectionErrorReason: String? = null,

    /** SystemClock.elapsedRealtime() момента подключения туннеля — опора таймера сессии. null — VPN выключен. */
    val sessionStartedAtRealtime: Long? = null,

    /** Выходной IP для выбранного сервера. */
    val exitIp: String? = null,
    /** ISO 3166-1 alpha-2 код страны выходного IP. */
    val exitCountryCode: String? = null,
    /** Локация выходного IP. */
    val exitLocation: String? = null,

    val speedTest: SpeedTestState = SpeedTestState(),
    val addFlow: AddSubscriptionFlow = AddSubscriptionFlow(),

    /** Состояние активной сети устройства. */
    val deviceNetwork: DeviceNetwork = DeviceNetwork(),

    /** Режим сети. */
    val networkMode: NetworkMode = NetworkMode.UNKNOWN,

    /** null — вотчдог молчит; иначе готовый текст статуса. */
    val watchdogMessage: String? = null,

    /** true — идёт реконнект вотчдога. */
    val watchdogReconnecting: Boolean = false,

    /** Трейс кнопки отладки на главной. */
    val debugTrace: DebugTraceState = DebugTraceState(),

    /** Превью сборки конфига (см. [ConfigPreviewState]). */
    val configPreview: ConfigPreviewState = ConfigPreviewState(),
)
