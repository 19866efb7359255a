package cloud.raldaza.app.vpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import cloud.raldaza.app.MainActivity
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.collections.takeLast
import kotlin.text.lines

/**
 * **Перезапуск процесса приложения.** Перед завершением процесса лог сохраняется в
 * `filesDir/last-restart.log`, при необходимости через [AlarmManager] планируется запуск
 * [MainActivity], а [RaldazaVpnService.armResurrect] страхует повторный подъём сервиса.
 *
 * После старта [replayPersistedLog] переносит сохранённый лог в текущий буфер, чтобы в логе была
 * видна вся цепочка до перезапуска и после него.
 *
 * [MIN_INTERVAL_MS] и [KEY_LAST_RESTART] — антишторм: не чаще одного перезапуска за интервал.
 */
object ProcessRestarter {

    /** Задержка запуска UI через AlarmManager. */
    private const val RELAUNCH_DELAY_MS = 400L

    private const val RELAUNCH_REQUEST_CODE = 1010

    /** Окно между двумя рестартами, чтобы не уйти в бутлуп. */
    private const val MIN_INTERVAL_MS = 120_000L

    /** Задержка для [RaldazaVpnService.armResurrect] перед завершением процесса. */
    private const val RESURRECT_AFTER_KILL_MS = 1_500L

    /** Сколько строк прошлого лога переносим в текущий буфер на старте. */
    private const val REPLAY_LINES = 200

    private const val PREFS = "process_restarter"
    private const val KEY_LAST_RESTART = "last_restart_ms"

    /** Файл на диске, куда уходит копия лога перед своим концом. */
    private fun logFile(app: Context): File = File(app.filesDir, "last-restart.log")

    /**
     * Перезапускает процесс. Заодно страхуется через [RaldazaVpnService.armResurrect].
     *
     * @param context   любой контекст — используется `applicationContext`.
     * @param relaunchUi если `true` — после перезапуска поднимается [MainActivity].
     * @return `true`, если перезапуск отправлен в работу; `false`, если сработал антишторм.
     */
    fun restart(context: Context, reason: String, relaunchUi: Boolean): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_RESTART, 0L)
        val sinceMs = now - last
        // Example: a restart 30 s after the last one is refused, but one after 130 s goes ahead.
        // With no stored stamp the value is 0, so the first restart passes. A clock set backwards
        // makes sinceMs negative, which also counts as too soon.
        if (sinceMs < MIN_INTERVAL_MS) {
            CoreLogStore.append(
                "Перезапуск процесса отклонён: предыдущий был ${sinceMs / 1000}с назад ($reason)",
            )
            return false
        }
        // Отметка времени пишется синхронно **до** завершения процесса, чтобы антишторм сработал
        // и при повторном перезапуске.
        prefs.edit().putLong(KEY_LAST_RESTART, now).commit()

        // Сохраняем лог на диск, чтобы после перезапуска переиграть его в [replayPersistedLog].
        CoreLogStore.append("ПЕРЕЗАПУСК ПРОЦЕССА: $reason")
        // A failed write is ignored so the restart still happens. Each restart overwrites the
        // previous copy.
        runCatching { logFile(app).writeText(CoreLogStore.combinedText()) }

        // Запуск UI через AlarmManager после завершения процесса.
        if (relaunchUi) {
            // NEW_TASK together with CLEAR_TASK starts the activity in a fresh task instead of on
            // top of old ones.
            val ui = Intent(app, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
            // CANCEL_CURRENT replaces any earlier pending intent with this request code.
            val pending = PendingIntent.getActivity(
                app, RELAUNCH_REQUEST_CODE, ui,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A failure to schedule the alarm is swallowed. The process is still killed, with only
            // the service resurrect as a fallback.
            runCatching {
                val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // ELAPSED_REALTIME does not wake the device, so the UI may appear only once it is
                // awake.
                am.setExact(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MS,
                    pending,
                )
            }
        }
        // Страховка: [RaldazaVpnService] поднимется сам после завершения процесса.
        RaldazaVpnService.armResurrect(app, RESURRECT_AFTER_KILL_MS)
        // Everything that must survive, including the stamp, log file and alarms, has to be done
        // before this line.
        Process.killProcess(Process.myPid())
        return true
    }

    /**
     * **Переигровать прошлый лог.** Если процесс завершался через [restart], копия лога
     * **до его конца** лежит в файле [logFile]. Переносим её в текущий буфер.
     * После переноса файл удаляется, чтобы не задвоить.
     */
    fun replayPersistedLog(context: Context): Boolean {
        val app = context.applicationContext
        val file = logFile(app)
        if (!file.exists()) return false
        val text = runCatching { file.readText() }.getOrNull()
        // The file is deleted before the content is checked, so even an unreadable or blank copy
        // is replayed at most once.
        file.delete()
        if (text.isNullOrBlank()) return false

        // The header counts every line, but only the last REPLAY_LINES follow. For 350 lines it
        // shows 350 and appends 200.
        CoreLogStore.append("── лог до перезапуска процесса (${text.lines().size} строк) ──")
        text.lines()
            .takeLast(REPLAY_LINES)
            .forEach { CoreLogStore.append("  $it") }
        CoreLogStore.append("── процесс перезапущен ──")
        return true
    }
}
