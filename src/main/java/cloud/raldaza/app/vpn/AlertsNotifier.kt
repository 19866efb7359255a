/*
 * Posts high-priority notifications for unusual VPN events and writes each one to the core log.
 * Each public method composes a title and text and hands them to notify. notify creates the
 * channel if it is missing, attaches a tap intent that opens MainActivity and posts under a fixed
 * id per kind. Because the ids are fixed, a new alert replaces the previous one of the same kind.
 * vpnDisabled and vpnDroppedUnexpectedly share an id, so each replaces the other.
 */
package cloud.raldaza.app.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cloud.raldaza.app.MainActivity
import cloud.raldaza.app.R

/**
 * Notifies the user about exceptional VPN events: an emergency re-connect to a
 * fallback, the original server becoming reachable again, balancer route
 * switches, and the VPN being disabled.
 *
 * Uses its own high-importance notification channel.
 */
class AlertsNotifier(private val context: Context) {
    /**
     * Used only to look up and create the channel. Posting goes through NotificationManagerCompat.
     */
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun emergencyReconnect(serverName: String, country: String?) {
        // A null country adds nothing. "X" becomes " (X)".
        val place = country?.let { " ($it)" }.orEmpty()
        notify(
            id = ID_RECONNECT,
            title = "Аварийное переподключение",
            text = "Связь с прежним сервером оборвалась — переключились на $serverName$place.",
        )
    }

    fun anchorRestored(serverName: String, country: String?) {
        val place = country?.let { " ($it)" }.orEmpty()
        notify(
            id = ID_ANCHOR,
            title = "Связь с сервером восстановлена",
            text = "Изначальный сервер $serverName$place снова доступен — автоматически вернулись на него.",
        )
    }

    fun balancerRouteSwitched(fromTag: String?, toTag: String, toEndpoint: String? = null) {
        // The endpoint is added in parentheses when known. A null fromTag switches the text to
        // first-choice wording.
        val destination = if (toEndpoint != null) "$toTag ($toEndpoint)" else toTag
        notify(
            id = ID_BALANCER,
            title = "Смена узла балансировщика",
            text = if (fromTag != null) {
                "Балансировщик переключил трафик с узла $fromTag на $destination."
            } else {
                "Балансировщик выбрал узел $destination."
            },
        )
    }

    /** No server could be connected to and the VPN was disabled. */
    fun vpnDisabled() {
        notify(
            id = ID_DISABLED,
            title = "VPN отключён",
            text = "Не удалось подключиться ни к одному серверу — VPN отключён.",
        )
    }

    /**
     * The connection dropped and could not be restored automatically; asks the
     * user to open the app and connect again.
     */
    fun vpnDroppedUnexpectedly() {
        notify(
            id = ID_DISABLED,
            title = "VPN отключился",
            text = "Соединение оборвалось, и восстановить его автоматически не удалось. " +
                "Откройте приложение, чтобы подключиться снова.",
        )
    }

    private fun notify(id: Int, title: String, text: String) {
        ensureChannel()
        // The request code equals the notification id, so each kind keeps its own PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val contentIntent = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // BigTextStyle lets the long text expand. The notification is dismissed on tap.
        // PRIORITY_HIGH matters on devices older than O, where channel importance does not apply.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_raldaza_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("cloud.raldaza.app.notifications")
            .build()

        // Posting is best-effort; any failure is ignored.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
        // The alert is logged whether or not posting succeeded.
        CoreLogStore.append("Alert: $title — $text")
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // An existing channel is left alone, so changed names or importance are not applied to it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Состояние VPN",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Аварийные переподключения и отключения VPN"
            },
        )
    }

    companion object {
        /**
         * Fixed ids from 1100 to 1103, one per alert kind.
         */
        private const val CHANNEL_ID = "raldaza_alerts"
        private const val ID_RECONNECT = 1100
        private const val ID_DISABLED = 1101
        private const val ID_ANCHOR = 1102
        private const val ID_BALANCER = 1103
    }
}
