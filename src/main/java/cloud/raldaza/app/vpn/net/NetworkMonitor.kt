package cloud.raldaza.app.vpn.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager

import cloud.raldaza.app.vpn.CoreLogStore
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * App-process monitor for the device's physical (non-VPN) networks.
 *
 * A `ConnectivityManager.NetworkCallback` restricted to internet-capable, non-VPN networks keeps a
 * `Network` → (transport, validated, wifi signal, resolvers) registry, and [state] publishes the
 * physical transport of the best link (validated first, Wi-Fi over cellular over anything else).
 *
 * Signal is sampled from the OS: wifi via `NetworkCapabilities.getSignalStrength` (Q+), cellular
 * via `TelephonyManager.getSignalStrength` (P+), on a 3-minute cadence while the VPN is connected
 * or the UI is visible. A new signal sample does **not** emit [changes] — only a change of
 * transport, reachability, primary network or airplane mode does.
 */
object NetworkMonitor {

    /** Immutable per-network facts; [wifiSignal] is only meaningful for [DeviceTransport.WIFI]. */
    internal data class NetInfo(
        val transport: DeviceTransport,
        val validated: Boolean,
        val wifiSignal: Int,
        /** The resolvers this network would use (its own LinkProperties dnsServers). Empty until
         *  the first onLinkPropertiesChanged. */
        val dns: List<String> = emptyList(),
    )

    private val _state = MutableStateFlow(DeviceNetwork())

    /** The current device network snapshot, rebuilt by [recompute]. */
    val state: StateFlow<DeviceNetwork> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the Unit is dropped, and once 8 are buffered
     * further emits are dropped. Every emit is an identical Unit, so a dropped one only matters if
     * none is pending.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val changes: SharedFlow<Unit> = _changes

    // Registry mutation (updateNetwork/removeNetwork) and recompute are synchronized on the
    // NetworkMonitor object, so callback threads, the airplane receiver and the signal poll
    // never interleave while a snapshot is built.
    @Volatile private var cellLevel: Int = -1
    @Volatile internal var airplane: Boolean = false
    @Volatile private var initialized: Boolean = false
    // The primary physical network; source-bound probe sockets can bind to it. Null when none.
    @Volatile private var primaryNetwork: Network? = null

    /**
     * Guarded by the NetworkMonitor lock; it is read and written only inside the synchronized
     * methods.
     */
    private val networks = HashMap<Network, NetInfo>()

    // The last published connectivity signature — a signal-only tick must not emit [changes].
    private data class NetSignature(
        val transport: DeviceTransport, val hasInternet: Boolean,
        val networkHandle: Long, val airplane: Boolean,
    )
    @Volatile private var lastSignature: NetSignature? = null

    private val started = AtomicBoolean(false)
    @Volatile private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope itself is never
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Whether the device UI is foregrounded. OR'd with "VPN Connected" to gate signal sampling so
     * the radio is sampled only when the UI is on screen or the tunnel is up.
     */
    internal val uiVisible = MutableStateFlow(false)

    /**
     * The probe gate: emits the Connected state while the tunnel is up AND the network's probe
     * status is OK, otherwise null.
     */
    fun probeSessions(context: Context): Flow<VpnState.Connected?> =
        VpnControllerHolder.get(context).state
            .combine(state) { s, n ->
                val c = s as? VpnState.Connected
                // Null whenever the tunnel is not Connected or the probe status is anything but
                // OK.
                if (c != null && n.probeStatus == DeviceNetworkStatus.OK) c else null
            }
            .distinctUntilChanged()

    /** Gate-state read for one-shot triggers that fire outside a collect. */
    fun canProbe(context: Context): Boolean =
        VpnControllerHolder.get(context).state.value is VpnState.Connected &&
            state.value.probeStatus == DeviceNetworkStatus.OK

    /** Synchronously recomputes the snapshot and returns its probe status. */
    fun currentProbeStatus(): DeviceNetworkStatus {
        // Runs recompute on the caller's thread under the monitor lock, including a cell-signal
        // read.
        recompute()
        return state.value.probeStatus
    }

    fun setUiVisible(visible: Boolean) { uiVisible.value = visible }
    fun isUiVisible(): Boolean = uiVisible.value

    /**
     * The system DNS resolvers (IPv4 address strings) of the primary network, or of another
     * network when the primary has none. Empty when the OS advertises none.
     */
    fun systemDnsServers(): List<String> = state.value.dnsServers

    /** The current primary non-VPN [Network], or null when no physical network exists. */
    fun activeNetwork(): Network? = primaryNetwork

    /** `Network.getNetworkHandle()` of the primary physical network, or 0 when none. */
    fun activeNetworkHandle(): Long = primaryNetwork?.networkHandle ?: 0L

    /** Idempotent. */
    fun ensureStarted(context: Context) {
        // compareAndSet lets exactly one caller run start; a concurrent second caller returns at
        // once, possibly before start finishes.
        if (started.compareAndSet(false, true)) start(context.applicationContext)
    }

    private fun start(app: Context) {
        // appContext must be set before the callback is registered, because the first callback's
        // recompute reads it to sample cell signal. Airplane mode is read first so the first
        // snapshot already carries it.
        appContext = app
        airplane = readAirplaneMode(app)
        registerConnectivity(app)
        startSignalSampling(app)
        registerAirplaneReceiver(app)
        CoreLogStore.append("NetworkMonitor started")
    }

    // Tracks every internet-capable non-VPN network, its validation and, for Wi-Fi, its signal
    // level, plus the resolvers from its LinkProperties.
    private fun registerConnectivity(app: Context) {
        // Without a ConnectivityManager no callback is registered, and the snapshot stays at
        // transport NONE with no physical network.
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java) ?: return
        val req = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(req, object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val transport = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> DeviceTransport.WIFI
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DeviceTransport.CELLULAR
                    else -> DeviceTransport.OTHER
                }
                // Below API 29, and for any non-Wi-Fi transport, the Wi-Fi signal is always -1.
                val wifiSignal = if (transport == DeviceTransport.WIFI && android.os.Build.VERSION.SDK_INT >= 29) {
                    // signalStrength is the raw RSSI in dBm (Int.MIN_VALUE when absent) — mapped
                    // to the 0–4 level here.
                    caps.signalStrength.takeIf { it != Int.MIN_VALUE }
                        ?.let { rssiToLevel(it) } ?: -1
                } else -1
                val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Capability updates carry the previously stored resolvers forward; only
                // onLinkPropertiesChanged replaces them.
                updateNetwork(network) { prev ->
                    NetInfo(transport, validated, wifiSignal, prev?.dns ?: emptyList())
                }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // The resolvers THIS network would use, from its LinkProperties. IPv4 only.
                val dns = lp.dnsServers
                    .filterIsInstance<java.net.Inet4Address>()
                    .filterNot { it.isLoopbackAddress || it.isAnyLocalAddress }
                    .mapNotNull { it.hostAddress }
                    .distinct()
                // Link properties can arrive before the first capabilities callback, so an unseen
                // network gets a placeholder entry (OTHER, unvalidated, no signal) that
                // onCapabilitiesChanged later overwrites while keeping these resolvers.
                updateNetwork(network) { prev -> (prev ?: NetInfo(DeviceTransport.OTHER, false, -1)).copy(dns = dns) }
            }
            override fun onLost(network: Network) { removeNetwork(network) }
        })
    }

    @Synchronized
    internal fun updateNetwork(network: Network, facts: (NetInfo?) -> NetInfo) {
        networks[network] = facts(networks[network])
        recompute()
    }

    @Synchronized
    internal fun removeNetwork(network: Network) {
        // Removing an untracked network still recomputes; the signature is unchanged then, so
        // nothing is emitted.
        networks.remove(network)
        recompute()
    }

    /** Rebuild [state] from the tracked networks + ambient facts, and emit [changes] on a connectivity move. */
    @Synchronized
    internal fun recompute() {
        initialized = true
        // Every recompute, including each network callback, re-reads the cell level, so the
        // cellular signal is as fresh as the last registry change or poll tick.
        sampleCellSignal()
        // Physical transport = the best validated non-VPN network (WiFi over cellular over any
        // other transport). The winning network's object becomes primaryNetwork.
        val validated = networks.entries.filter { it.value.validated }
        // minByOrNull keeps the first minimal entry, and HashMap order is unspecified, so between
        // two validated Wi-Fi networks the primary is arbitrary.
        val primary = validated.minByOrNull { transportPriority(it.value.transport) }
            // If nothing is validated yet (no internet / mid-transition), still report the best
            // physical transport.
            ?: networks.entries.minByOrNull { transportPriority(it.value.transport) }
        primaryNetwork = primary?.key
        // NONE only when the registry is empty; otherwise some network is always primary.
        val transport = primary?.value?.transport ?: DeviceTransport.NONE
        // Any validated network makes this true, and in that case the primary is itself validated.
        val hasInternet = networks.values.any { it.validated }
        val hasPhysical = networks.isNotEmpty()
        val signal = when (transport) {
            DeviceTransport.WIFI -> primary?.value?.wifiSignal ?: -1
            DeviceTransport.CELLULAR -> cellLevel
            else -> -1
        }
        // Resolvers: the primary network's own advertised set, or the first other network that
        // advertises any when the primary has none.
        val dns = primary?.value?.dns?.takeIf { it.isNotEmpty() }
            ?: networks.values.firstOrNull { it.dns.isNotEmpty() }?.dns
            ?: emptyList()
        _state.value = DeviceNetwork(transport, hasInternet, hasPhysical, airplane, signal, true, dns)
        // Re-emit only when transport, reachability, the primary's handle or airplane mode moves.
        // wifiSignal + cellLevel are deliberately excluded: a signal tick must not emit.
        val signature = NetSignature(
            transport = transport,
            hasInternet = hasInternet,
            // A same-transport primary handoff (Wi-Fi→Wi-Fi) changes the handle without moving
            // the transport.
            networkHandle = primary?.key?.networkHandle ?: 0L,
            airplane = airplane,
        )
        // lastSignature starts null, so the first recompute always emits once.
        if (signature != lastSignature) {
            lastSignature = signature
            _changes.tryEmit(Unit)
        }
    }

    /**
     * Lower wins in the minByOrNull selection in recompute.
     */
    private fun transportPriority(t: DeviceTransport): Int = when (t) {
        DeviceTransport.WIFI -> 0
        DeviceTransport.CELLULAR -> 1
        else -> 2
    }

    // 3-minute signal sample, gated on (VPN Connected || UI visible) and re-keyed on the VPN flip so
    // signal refreshes the moment the tunnel connects and stops when it idles with the UI
    // backgrounded. NOT an external ping — just the OS radio reading.
    private fun startSignalSampling(app: Context) {
        scope.launch {
            val vpnConnected = VpnControllerHolder.get(app).state
                .map { it is VpnState.Connected }.distinctUntilChanged()
            combine(vpnConnected, uiVisible) { vpn, ui -> vpn || ui }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) return@collectLatest
                    recompute()
                    // Cancellation lands at delay, so after the gate closes no further recompute
                    // runs from this loop.
                    while (isActive) {
                        delay(SIGNAL_SAMPLE_INTERVAL_MS)
                        recompute()
                    }
                }
        }
    }

    private fun sampleCellSignal() {
        // Before start sets appContext, the sample is skipped and cellLevel keeps its last value
        // (-1 initially).
        val tm = appContext?.getSystemService(TelephonyManager::class.java) ?: return
        cellLevel = if (android.os.Build.VERSION.SDK_INT >= 28) {
            // A null reading or any thrown exception both fall back to -1 (unknown).
            runCatching { tm.signalStrength?.level ?: -1 }.getOrDefault(-1)
        } else -1
    }

    private fun registerAirplaneReceiver(app: Context) {
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Refresh the airplane flag, then rebuild the snapshot under the monitor lock.
                    airplane = readAirplaneMode(app)
                    synchronized(NetworkMonitor) {
                        recompute()
                    }
                }
            },
            IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED),
        )
    }

    internal fun readAirplaneMode(app: Context): Boolean =
        Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    /** raw signal (dBm) → the 0–4 display level. */
    internal fun rssiToLevel(rssi: Int): Int = when {
        // For example, -60 dBm gives 3, -88 gives 1, and -89 gives 0.
        rssi >= -55 -> 4; rssi >= -66 -> 3; rssi >= -77 -> 2; rssi >= -88 -> 1; else -> 0
    }

    /**
     * 3 × 60,000 ms = 180,000 ms.
     */
    private const val SIGNAL_SAMPLE_INTERVAL_MS = 3 * 60_000L  // 3 min
}
