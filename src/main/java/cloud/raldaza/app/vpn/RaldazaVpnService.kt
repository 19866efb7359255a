/*
 * Runs the VPN tunnel as a foreground service whose start commands form one queue: each command's
 * job waits for the previous job before it connects, disconnects or restores a saved session. A
 * connect starts the Xray core, waits for its SOCKS port, builds or reuses the TUN and then starts
 * tun2socks on it. Success saves the spec and emits Established, and failure tears everything down
 * and emits Failed. The companion keeps the live instance and the split rule of the current TUN,
 * so callers outside the service can restart the core in place or read that rule.
 */
package cloud.raldaza.app.vpn

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import cloud.raldaza.app.R
import cloud.raldaza.app.data.repository.SplitTunnelConfig
import cloud.raldaza.app.data.repository.SplitTunnelMode
import cloud.raldaza.app.data.repository.SplitTunnelRepository
import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import cloud.raldaza.app.vpn.state.TunnelSpec
import cloud.raldaza.app.vpn.watchdog.WatchdogHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * VPN-сервис: поднимает ядро Xray на уже готовом конфиге, строит TUN с правилами раздельного
 * туннелирования (само приложение всегда идёт мимо туннеля), гонит TUN через hev-tun2socks в
 * SOCKS ядра и сообщает исход контроллеру через [VpnServiceBridge].
 *
 * Команды выполняются строго по очереди: следующая ждёт завершения предыдущей.
 */
class RaldazaVpnService : VpnService() {

    internal val xrayProcess by lazy { XrayProcess(this, onUnexpectedExit = XrayDiedHandler(this)) }
    private val tun2socks by lazy { HevTun2Socks(this) }
    /**
     * SupervisorJob keeps a failed command from cancelling the scope, so later commands and core
     * restarts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + RaldazaDispatchers.tunnel)
    /**
     * Job of the most recent command. Each new command joins it first, which is what makes
     * commands run one at a time.
     */
    private var work: Job? = null
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Non-null only while a tunnel is up: it is set after a successful connect and cleared in
     * teardown. It is volatile because onXrayDied and the companion read it from other threads.
     */
    @Volatile private var spec: TunnelSpec? = null

    override fun onCreate() {
        super.onCreate()
        live = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService обязывает быстро показать уведомление — на любом пути.
        startForeground(NOTIFICATION_ID, notification())
        // The previous job is captured before work is replaced, so the new command waits for
        // exactly the one queued before it.
        val previous = work
        work = scope.launch {
            previous?.let { joinPreviousJobFinished(it) }
            // A null intent or unknown action, as after a START_STICKY restart or the resurrect
            // alarm, falls to the restore branch.
            when (intent?.action) {
                ACTION_DISCONNECT -> stopTunnel(userStop = true)
                ACTION_CONNECT -> connect(
                    TunnelSpec(
                        configPath = intent.getStringExtra("config_path").orEmpty(),
                        serverName = intent.getStringExtra("server_name").orEmpty(),
                        socksPort = intent.getIntExtra("socks_port", TunnelSpec.DEFAULT_SOCKS_PORT),
                        restartTun2socks = intent.getBooleanExtra("restart_tun2socks", false),
                        usesXdns = intent.getBooleanExtra("uses_xdns", false),
                    ),
                    attemptId = intent.getLongExtra("attempt_id", 0L),
                )
                // Перезапуск системой, always-on или armResurrect: поднимаем сохранённую сессию.
                else -> VpnSessionStore(this@RaldazaVpnService).restore()
                    ?.let { connect(it, attemptId = 0L) }
                    ?: stopTunnel(userStop = false)
            }
        }
        return START_STICKY
    }

    private fun connect(next: TunnelSpec, attemptId: Long) {
        CoreLogStore.append("VPN: подключение «${next.serverName}», SOCKS ${next.socksPort}")
        // С restart_tun2socks TUN остаётся прежним, меняются только ядро и tun2socks.
        val keepTun = next.restartTun2socks && tunFd != null
        val result = runCatching {
            xrayProcess.start(next.configPath)
            // A failed check throws IllegalStateException, which runCatching turns into the
            // failure reason.
            check(xrayProcess.awaitReady(socksPort = next.socksPort)) {
                "Xray не поднял SOCKS-порт ${xrayProcess.failureReason()}"
            }
            // The old descriptor is captured before tunFd is replaced, so it can be handed to
            // closeWhenExited for the tun2socks run still using it.
            val old = tunFd
            val fd = if (keepTun) old!! else establishTun(next)
            val auth = LocalSocks.credentialsIn(File(next.configPath))
            val started = tun2socks.start(fd, socksPort = next.socksPort, auth = auth)
            // tunFd is updated before the STARTED check, so a failed start still lets teardown
            // release the new TUN.
            if (!keepTun) {
                tunFd = fd
                old?.let(tun2socks::closeWhenExited)
            }
            check(started == HevTun2Socks.StartResult.STARTED) { "tun2socks не запустился: $started" }
        }
        result.onSuccess {
            spec = next
            VpnSessionStore(this).save(next)
            BalancerDebugStore.reset(next.configPath)
            CoreLogStore.append("VPN: туннель поднят")
            VpnServiceBridge.emit(ServiceEvent.Established(next.socksPort, attemptId))
            WatchdogHolder.ensureStarted(this)
        }.onFailure { error ->
            val reason = error.message ?: error::class.java.simpleName
            CoreLogStore.append("VPN: подключение не удалось: $reason")
            // Teardown runs before Failed is emitted, so the controller hears of the failure only
            // after the core and TUN are released.
            teardown()
            VpnServiceBridge.emit(ServiceEvent.Failed(reason, attemptId))
        }
    }

    private fun establishTun(next: TunnelSpec): ParcelFileDescriptor {
        val split = SplitTunnelRepository(this).getConfig()
        val builder = Builder()
            .setSession(next.serverName.ifBlank { "Raldaza" })
            .setMtu(TUN_MTU)
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS)
        // ONLY_SELECTED with an empty list falls to the else branch and tunnels every app except
        // this one. Android forbids mixing allowed and disallowed apps on one builder, so only one
        // kind is used. Each add is wrapped so that a package that is not installed is skipped.
        if (split.mode == SplitTunnelMode.ONLY_SELECTED && split.selectedPackages.isNotEmpty()) {
            // Своё приложение в список разрешённых не попадает — оно и так мимо туннеля.
            split.selectedPackages.filter { it != packageName }
                .forEach { runCatching { builder.addAllowedApplication(it) } }
        } else {
            builder.addDisallowedApplication(packageName)
            if (split.mode == SplitTunnelMode.BYPASS_SELECTED) {
                split.selectedPackages.filter { it != packageName }
                    .forEach { runCatching { builder.addDisallowedApplication(it) } }
            }
        }
        // establish returns null when the user has not granted VPN consent.
        val fd = builder.establish() ?: error("Система не выдала TUN (нет согласия на VPN?)")
        // Recorded only after establish succeeds. A keepTun reconnect leaves the previous value in
        // place.
        appliedSplit = split
        return fd
    }

    /** Останавливает tun2socks, закрывает TUN и гасит ядро. */
    private fun teardown() {
        // tun2socks is stopped before the TUN is released and the core stopped, so it never reads
        // from a closed descriptor.
        tun2socks.stopAndAwait()
        tunFd?.let(tun2socks::closeWhenExited)
        tunFd = null
        xrayProcess.stop()
        spec = null
        appliedSplit = null
    }

    private fun stopTunnel(userStop: Boolean) {
        teardown()
        // Only a user stop clears the saved session. Any other stop keeps it, so a later restart
        // can restore the tunnel.
        if (userStop) VpnSessionStore(this).clear()
        CoreLogStore.append("VPN: туннель остановлен")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        VpnServiceBridge.emit(ServiceEvent.Stopped)
    }

    /** Ядро упало само: пробуем поднять его на месте, TUN не трогаем. */
    internal fun onXrayDied(code: Int?) {
        CoreLogStore.append("Xray неожиданно завершился (exit=$code)")
        // Without an active spec, the exit is only logged.
        val current = spec ?: return
        // This is launched straight on the scope, outside the work chain, so it does not wait for
        // queued commands.
        scope.launch { restartCoreInPlace("ядро завершилось, exit=$code", this@RaldazaVpnService, current) }
    }

    override fun onRevoke() {
        // VPN забрало другое приложение или пользователь в настройках системы.
        CoreLogStore.append("VPN: разрешение отозвано системой")
        // This counts as a user stop, so the saved session is cleared and nothing restores the
        // tunnel afterwards.
        scope.launch { stopTunnel(userStop = true) }
    }

    override fun onDestroy() {
        // The identity check keeps an older instance's destroy from clearing a newer instance's
        // reference.
        if (live === this) live = null
        teardown()
        // The scope is cancelled after teardown, which also cancels any commands still queued.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification() = run {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN-соединение", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // When there is no launch intent, open is null and tapping the notification does nothing.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_raldaza_notification)
            .setContentTitle("Raldaza Cloud")
            .setContentText("VPN включён")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_CONNECT = "cloud.raldaza.app.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "cloud.raldaza.app.vpn.DISCONNECT"
        private const val CHANNEL_ID = "raldaza_vpn"
        /** Не пересекается с id оповещений AlertsNotifier (1100-1103). */
        private const val NOTIFICATION_ID = 1001
        /** Совпадает с MTU в конфиге hev-tun2socks. */
        private const val TUN_MTU = 1500
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_DNS = "172.19.0.2"

        @Volatile private var live: RaldazaVpnService? = null

        /** Правило раздельного туннелирования, с которым построен текущий TUN. */
        @Volatile
        var appliedSplit: SplitTunnelConfig? = null

        /** Перезапуск ядра на месте у живого сервиса; без сервиса или сессии — false. */
        suspend fun restartCoreInPlace(reason: String): Boolean {
            // Returns false when no service is alive or the service has no active tunnel spec.
            val service = live ?: return false
            val current = service.spec ?: return false
            return restartCoreInPlace(reason, service, current)
        }

        /** Будильник, который поднимет сервис (и сохранённую сессию) после гибели процесса. */
        fun armResurrect(context: Context, delayMs: Long) {
            val app = context.applicationContext
            val intent = Intent(app, RaldazaVpnService::class.java)
            // On API 26 and later a foreground-service PendingIntent is needed, and onStartCommand
            // calls startForeground right away. The intent has no action, so it takes the restore
            // branch.
            val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            // The alarm uses the elapsed-realtime clock and wakes the device. For example, a
            // delayMs of 5000 fires about 5 s later, and set may deliver it inexactly.
            app.getSystemService(AlarmManager::class.java)
                ?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pending)
        }
    }
}
