/*
 * Drives a bypass screen whose form lives in one immutable BypassUiState inside a
 * MutableStateFlow; each setter replaces it by copy, and parseUri fills the same fields from an
 * olcrtc URI. connect turns a snapshot of that state into an OlcrtcLink, starts the tunnel, and,
 * when chaining is on, writes a generated Xray config to the cache directory and asks the VPN
 * controller to connect with it. Tunnel state and logs come straight from the tunnel object, and
 * probeSocks sends one HTTPS request through its SOCKS endpoint once it is Active. onCleared stops
 * the tunnel synchronously.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cloud.raldaza.app.data.model.Protocol
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.data.xray.XrayConfigGenerator
import cloud.raldaza.app.vpn.net.SystemDnsMix
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.connectAndAwait
import cloud.raldaza.fallback.api.OlcrtcCarrier
import cloud.raldaza.fallback.api.OlcrtcLink
import cloud.raldaza.fallback.api.OlcrtcTransport
import cloud.raldaza.fallback.api.OlcrtcTunnel
import cloud.raldaza.fallback.api.OlcrtcTunnelFactory
import cloud.raldaza.fallback.api.SocksEndpoint
import cloud.raldaza.fallback.api.TunnelState
import cloud.raldaza.fallback.api.supports
import cloud.raldaza.fallback.parser.OlcrtcUriParser
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel экрана «Обход (olcrtc)».
 *
 * [OlcrtcTunnel] создаётся при инициализации (через
 * [OlcrtcTunnelFactory.create]). Stop() при onCleared.
 *
 * "Внутри VPN": поднимаем tunnel → подключаем обычный VPN через контроллер с
 * конфигом, у которого upstream proxy = наш локальный socks. Иначе только /probe.
 */
class BypassViewModel(
    private val context: Context,
) : ViewModel() {

    /**
     * Built once per ViewModel and shared by connect, disconnect, the probe and onCleared, so the
     * state and log flows below keep one identity for the ViewModel's life.
     */
    private val tunnel: OlcrtcTunnel = OlcrtcTunnelFactory.create(context)

    /** Состояние туннеля. */
    val tunnelState: StateFlow<TunnelState> = tunnel.state

    /** Строки лога туннеля. */
    val logs: StateFlow<List<String>> = tunnel.logs

    /** Состояние формы + UI-флаги. */
    private val _ui = MutableStateFlow(BypassUiState())
    val ui: StateFlow<BypassUiState> = _ui.asStateFlow()

    /**
     * Only editing the URI or a successful parse clears parseError; the other setters leave an old
     * message in place until a later check overwrites it.
     */
    fun setRawUri(v: String) = _ui.update { it.copy(rawUri = v, parseError = null) }
    fun setCarrier(v: OlcrtcCarrier) = _ui.update { it.copy(carrier = v) }
    fun setTransport(v: OlcrtcTransport) = _ui.update { it.copy(transport = v) }
    fun setRoomId(v: String) = _ui.update { it.copy(roomId = v) }
    fun setClientId(v: String) = _ui.update { it.copy(clientId = v) }
    fun setKeyHex(v: String) = _ui.update { it.copy(keyHex = v) }
    /**
     * Non-digit characters are dropped, so "6a0" becomes "60"; an empty result or an overflowing
     * one like "99999999999" later fails toIntOrNull and falls back to a default.
     */
    fun setVp8Fps(v: String) = _ui.update { it.copy(vp8Fps = v.filter { c -> c.isDigit() }) }
    fun setVp8BatchSize(v: String) = _ui.update { it.copy(vp8BatchSize = v.filter { c -> c.isDigit() }) }
    fun setChainThroughVpn(v: Boolean) = _ui.update { it.copy(chainThroughVpn = v) }

    /**
     * Распарсить olcrtc:// URI и заполнить поля формы.
     */
    fun parseUri() {
        // Trimmed before the empty check, so a field with only spaces gets the empty-URI message
        // instead of a parser error.
        val uri = _ui.value.rawUri.trim()
        if (uri.isEmpty()) {
            _ui.update { it.copy(parseError = "Поле URI пустое") }
            return
        }
        OlcrtcUriParser.parse(uri)
            .onSuccess { link ->
                _ui.update {
                    // Every link field is overwritten, while chainThroughVpn keeps its value; the
                    // numbers go back to strings so the form can edit them again.
                    it.copy(
                        carrier = link.carrier,
                        transport = link.transport,
                        roomId = link.roomId,
                        clientId = link.clientId,
                        keyHex = link.keyHex,
                        vp8Fps = link.vp8Fps.toString(),
                        vp8BatchSize = link.vp8BatchSize.toString(),
                        parseError = null,
                    )
                }
            }
            .onFailure { err ->
                _ui.update { it.copy(parseError = err.message ?: "Ошибка парсинга") }
            }
    }

    /**
     * Поднять olcrtc-клиент. Если [chainThroughVpn] включён, дополнительно поднимает
     * VPN с конфигом, у которого в выходе стоит socks-endpoint туннеля.
     */
    fun connect(selectedVpnServer: ServerConfig?) {
        // Validation, tunnel start and the VPN chain run in order in one coroutine, so the VPN is
        // only touched after the tunnel has returned a SOCKS endpoint.
        viewModelScope.launch {
            val link = buildLinkOrFail() ?: return@launch

            // If the tunnel fails to start, nothing else runs and no VPN chain starts. This path
            // does not set ui.parseError.
            val socks = tunnel.start(link).getOrNull() ?: return@launch

            // The flag is read after start completes, so toggling it during startup decides
            // whether the chain runs.
            if (_ui.value.chainThroughVpn) startVpnChain(selectedVpnServer, socks)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // Read at disconnect time, not remembered from connect: if the flag was turned off
            // after chaining, no VPN disconnect is sent here.
            if (_ui.value.chainThroughVpn) {
                // Останавливаем Android VPN-tun.
                VpnControllerHolder.get(context).dispatch(VpnCommand.Disconnect("bypass"))
            }
            // The VPN stop request is sent before the tunnel stops. dispatch is asynchronous, so
            // the controller may handle it later.
            tunnel.stop()
        }
    }

    /**
     * /probe: HTTP GET через локальный SOCKS5 tunnel к api.ipify.org.
     */
    fun probeSocks() {
        // Captured before launching, so the probe uses the endpoint that was Active at click time;
        // any other state makes the call do nothing and shows nothing.
        val s = tunnelState.value
        if (s !is TunnelState.Active) return

        viewModelScope.launch {
            // The old result is cleared so only the running flag shows until this probe ends.
            _ui.update { it.copy(socksProbeRunning = true, socksProbeResult = null) }

            // Blocking socket I/O runs on the IO dispatcher; runCatching turns timeouts, proxy
            // errors and responses of 400 or above, whose inputStream throws, into a failure.
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    val proxy = Proxy(
                        Proxy.Type.SOCKS,
                        InetSocketAddress(s.endpoint.host, s.endpoint.port),
                    )
                    val connection = (URL("https://api.ipify.org?format=json")
                        .openConnection(proxy)) as HttpURLConnection
                    // Connecting and reading each wait up to 10 seconds before failing.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.requestMethod = "GET"
                    try {
                        val code = connection.responseCode
                        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        "HTTP $code · $body"
                    } finally {
                        // Releases the connection whether reading succeeded or threw.
                        connection.disconnect()
                    }
                }
            }

            // The running flag is cleared in both outcomes, and the text is prefixed with OK or
            // the error message.
            _ui.update {
                it.copy(
                    socksProbeRunning = false,
                    socksProbeResult = res.fold(
                        onSuccess = { ok -> "OK: $ok" },
                        onFailure = { err -> "Ошибка: ${err.message}" },
                    ),
                )
            }
        }
    }

    /**
     * Works on a single snapshot so all checks see the same values; the first failing check, in
     * the order pairing, blank fields, key format, VP8 numbers, writes parseError and returns
     * null.
     */
    private fun buildLinkOrFail(): OlcrtcLink? {
        val snap = _ui.value
        if (!snap.carrier.supports(snap.transport)) {
            _ui.update {
                it.copy(parseError = "${snap.carrier.wire} не поддерживает ${snap.transport.wire}")
            }
            return null
        }
        if (snap.roomId.isBlank() || snap.clientId.isBlank() || snap.keyHex.isBlank()) {
            _ui.update { it.copy(parseError = "Заполните roomId / clientId / keyHex") }
            return null
        }
        // Checked on the untrimmed key while the link gets the trimmed one, so a 64-character key
        // with a leading space has length 65 and is rejected; both letter cases pass.
        if (snap.keyHex.length != 64 || snap.keyHex.any { it !in "0123456789abcdefABCDEF" }) {
            _ui.update { it.copy(parseError = "keyHex должен быть 64 hex-символа") }
            return null
        }
        // Empty or non-numeric text falls back to 60 fps and a batch of 64; for example vp8Fps ""
        // gives 60.
        val fps = snap.vp8Fps.toIntOrNull() ?: 60
        val batch = snap.vp8BatchSize.toIntOrNull() ?: 64
        // Positivity is only enforced for VP8CHANNEL; other transports pass on whatever numbers
        // came out, including 0.
        if (snap.transport == OlcrtcTransport.VP8CHANNEL && (fps <= 0 || batch <= 0)) {
            _ui.update { it.copy(parseError = "vp8-fps и vp8-batch должны быть положительные") }
            return null
        }
        return OlcrtcLink(
            carrier = snap.carrier,
            transport = snap.transport,
            roomId = snap.roomId.trim(),
            clientId = snap.clientId.trim(),
            keyHex = snap.keyHex.trim(),
            vp8Fps = fps,
            vp8BatchSize = batch,
        )
    }

    /**
     * Подключает VPN через контроллер с конфигом, сгенерированным
     * [XrayConfigGenerator.generateWithFallback] поверх [endpoint].
     */
    private suspend fun startVpnChain(selectedVpnServer: ServerConfig?, endpoint: SocksEndpoint) {
        // These checks run after the tunnel is already up, so on failure the tunnel keeps running
        // without a VPN and only parseError reports it.
        if (selectedVpnServer == null) {
            _ui.update { it.copy(parseError = "Выберите сервер VPN на вкладке «Подключения»") }
            return
        }
        if (selectedVpnServer.protocol == Protocol.HYSTERIA2) {
            _ui.update { it.copy(parseError = "Hysteria2 не работает через olcrtc fallback (UDP-семантика)") }
            return
        }

        // The lambda hands the generator its DNS servers from SystemDnsMix.
        val dnsServer = XrayConfigGenerator { SystemDnsMix.servers(context) }
        val runtime = dnsServer.generateWithFallback(selectedVpnServer, endpoint)
        // The same fixed file name is overwritten on every chain start, and its absolute path is
        // what TunnelSpec passes to the controller.
        val cfg = File(context.cacheDir, "xray-bypass.json").apply { writeText(runtime) }

        // A blank server name falls back to the address, and the suffix marks the entry as routed
        // through the tunnel.
        val name = (selectedVpnServer.name.ifBlank { selectedVpnServer.address }) + " (через olcrtc)"
        // The socks port is the one generateWithFallback puts into the config.
        VpnControllerHolder.get(context).connectAndAwait(
            ServerRef("bypass", name),
            TunnelSpec(cfg.absolutePath, name),
        )
    }

    override fun onCleared() {
        super.onCleared()
        // runBlocking makes onCleared wait on the calling thread until stop returns, so the tunnel
        // is stopped before the ViewModel is gone.
        runBlocking {
            tunnel.stop()
        }
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The application context is passed so the ViewModel never holds an Activity;
            // modelClass is not checked, so every request gets a BypassViewModel cast to T.
            return BypassViewModel(context.applicationContext) as T
        }
    }
}
