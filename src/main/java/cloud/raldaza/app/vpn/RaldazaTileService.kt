/*
 * Quick-settings tile that mirrors the VPN controller's state while the tile is visible and, on
 * tap, toggles the connection through the same controller. onStartListening opens a main-thread
 * scope that redraws the tile for every state value, and onStopListening cancels it, so the
 * collector lives only between those two callbacks. A tap reads the current state once and picks
 * disconnect, cancel or connect. Connecting from the tile needs both VPN consent and a stored
 * session; otherwise the main screen is opened with an auto-connect extra.
 */
package cloud.raldaza.app.vpn

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import cloud.raldaza.app.MainActivity
import cloud.raldaza.app.R
import cloud.raldaza.app.vpn.state.ServerRef
import cloud.raldaza.app.vpn.state.VpnCommand
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.app.vpn.state.connectDetached

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Quick-settings плитка: подключение/отключение с шторки, без захода в приложение.
 * Подписывается на состояние контроллера и рисует себя по нему.
 */
class RaldazaTileService : TileService() {

    /**
     * Non-null only between onStartListening and onStopListening; keeping it lets the stop
     * callback cancel exactly the collector that start created.
     */
    private var scope: CoroutineScope? = null

    override fun onStartListening() {
        super.onStartListening()
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        // Collected on Dispatchers.Main, so renderTile always touches qsTile on the main thread.
        VpnControllerHolder.get(this).state
            .onEach { renderTile(it) }
            .launchIn(s)
    }

    override fun onStopListening() {
        // After cancellation no more redraws happen until the next onStartListening creates a
        // fresh scope.
        scope?.cancel()
        scope = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val controller = VpnControllerHolder.get(this)
        // The choice uses a one-time read of state.value, not the collected flow, so it acts on
        // whatever state holds at the moment of the tap.
        when (controller.state.value) {
            // Подключено: отключаем; подключается: отменяем.
            is VpnState.Connected -> controller.dispatch(VpnCommand.Disconnect("tile"))
            is VpnState.Connecting -> controller.dispatch(VpnCommand.Cancel)
            // Выключено или отключается: пробуем подключиться из плитки.
            is VpnState.Disconnected,
            is VpnState.Disconnecting,
            -> tileConnect()
        }
    }

    /**
     * Тап по плитке при выключенном VPN. Подключаемся напрямую, если VPN уже разрешён
     * системой (`VpnService.prepare(this) == null`) и [VpnSessionStore.restore] вернул
     * сохранённую сессию; иначе открываем главный экран.
     */
    private fun tileConnect() {
        // prepare returns null only when the user has already granted VPN consent; otherwise a
        // consent dialog is needed, which goes through the app instead.
        val framework = VpnService.prepare(this) == null
        val spec = VpnSessionStore(this).restore()
        if (!framework || spec == null) {
            openAppToConnect()
            return
        }
        // Drawn right away so the tile reacts before the controller publishes its own state; since
        // only Connected renders active, the tile stays inactive with a connecting subtitle.
        renderTile(
            VpnState.Connecting(
                server = ServerRef(RESUME_KEY, spec.serverName, spec.usesXdns),
                stage = "Подключение",
            ),
        )
        VpnControllerHolder.get(this).connectDetached(
            server = ServerRef(RESUME_KEY, spec.serverName, spec.usesXdns),
            spec = spec,
        )
    }

    /**
     * Открыть главную активность с extra `auto_connect=true`. На API 34+ — через
     * [PendingIntent], ниже — обычным интентом.
     */
    private fun openAppToConnect() {
        // NEW_TASK is needed because the start comes from a service, not an activity; SINGLE_TOP
        // hands the intent to an existing top MainActivity instead of stacking another.
        val launch = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            .putExtra("auto_connect", true)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across taps with its
        // extras refreshed; FLAG_IMMUTABLE stops the receiver from altering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(launch)
        }
    }

    private fun renderTile(state: VpnState) {
        // qsTile is null when the tile is not bound; drawing is then skipped.
        val tile = qsTile ?: return
        val on = state is VpnState.Connected
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // Имя плитки и состояние — отдельно: label «Raldaza», статус
        // (Подключено/Подключение…/Отключено) — в subtitle (API 29+).
        tile.label = "Raldaza"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An exhaustive when expression over VpnState: a new state subtype will not compile
            // until it gets a subtitle here.
            tile.subtitle = when (state) {
                is VpnState.Connected -> "Подключено"
                is VpnState.Connecting -> "Подключение…"
                is VpnState.Disconnecting -> "Отключение…"
                is VpnState.Disconnected -> "Отключено"
            }
        }
        tile.icon = Icon.createWithResource(this, R.drawable.ic_raldaza_tile)
        tile.updateTile()
    }

    companion object {
        /** Синтетический ключ сервера для resume-подключения из плитки. */
        private const val RESUME_KEY = "resume"
    }
}
