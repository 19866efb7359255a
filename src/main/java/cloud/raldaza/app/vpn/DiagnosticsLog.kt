/*
 * Keeps a size-capped diagnostic log on disk across process restarts and, at startup, reports how
 * the previous process ended. init must run first. It moves the last session's files aside and
 * sets the target file. It then logs the start through CoreLogStore and reads the system's exit
 * records on Android R and later. If replay is requested and the newest record is abnormal, it
 * copies the old log's tail back into CoreLogStore. After init, write filters and timestamps lines
 * and hands them to one background thread, which alone appends to the file and rotates it once it
 * passes the size cap. Each exit record is reported only once, tracked by a stored timestamp
 * marker.
 */
package cloud.raldaza.app.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object DiagnosticsLog {
    private const val DIR = "diag"
    private const val CURRENT = "app.log"
    private const val PREVIOUS = "prev-session.log"
    private const val ROTATED = "app.log.1"
    private const val PREVIOUS_ROTATED = "prev-session.log.1"
    private const val MAX_BYTES = 512 * 1024L
    private const val MAX_EXITS = 10
    private const val REPLAY_LINES = 150
    private const val ANR_TRACE_LINES = 60
    private const val PREFS = "diagnostics"
    private const val KEY_LAST_EXIT_TS = "last_exit_timestamp"

    /**
     * A single worker keeps appends and rotations in submission order and is the only thread that
     * touches `written` after init. It is a daemon thread, so it does not hold the JVM open.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "raldaza-diag-log").apply { isDaemon = true }
    }
    /**
     * SimpleDateFormat is not thread-safe, so every use of it locks on this instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Exit reasons counted as expected. Any other reason, such as a crash, an ANR or a low-memory
     * kill, marks the summary abnormal.
     */
    private val NORMAL_REASONS = setOf(
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_USER_STOPPED,
        ApplicationExitInfo.REASON_PACKAGE_UPDATED,
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
        ApplicationExitInfo.REASON_PERMISSION_CHANGE,
    )

    /**
     * Stays null until init; write drops every line while it is null.
     */
    @Volatile private var file: File? = null
    /**
     * Bytes appended since init or the last rotation. Rotation checks this counter, not the real
     * file length.
     */
    private var written = 0L

    /**
     * Deletes the session-before-last files, then renames this session's files to the previous
     * names. That way replayTail reads the log of the process that just ended, and the new app.log
     * starts empty.
     */
    fun init(context: Context, replayPrevious: Boolean) {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val current = File(dir, CURRENT)
        val previous = File(dir, PREVIOUS)
        val rotated = File(dir, ROTATED)
        val prevRotated = File(dir, PREVIOUS_ROTATED)
        previous.delete()
        prevRotated.delete()
        if (current.exists()) current.renameTo(previous)
        if (rotated.exists()) rotated.renameTo(prevRotated)
        file = current
        written = 0L
        // Version is null if the package lookup throws.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        CoreLogStore.append("Процесс запущен: pid=${Process.myPid()} версия=$version")
        val exits = reportPreviousExits(context)
        // Replay needs exit data, which only exists on API 30 and later, plus a newest new exit
        // whose reason is outside NORMAL_REASONS.
        if (replayPrevious && exits != null && exits.abnormal) {
            replayTail(prevRotated, previous)
        }
    }

    /**
     * XRAY messages are kept only when they look like errors. Formatting happens on the caller's
     * thread and file I/O on the writer thread; a rejected submission is silently dropped.
     */
    fun write(category: CoreLogStore.LogCategory, timeMillis: Long, message: String) {
        if (file == null) return
        if (category == CoreLogStore.LogCategory.XRAY && !isCoreProblem(message)) return
        val line = buildString {
            synchronized(dateFormat) { append(dateFormat.format(Date(timeMillis))) }
            append(" [").append(category.name).append("] ").append(message).append('\n')
        }
        runCatching { writer.execute { append(line) } }
    }

    /**
     * Rotation runs before a write once the counter exceeds MAX_BYTES. So after 524,289 bytes, the
     * next line goes to a fresh file. A file can overshoot the cap by one line, and only one
     * rotated file is kept.
     */
    private fun append(line: String) {
        val current = file ?: return
        runCatching {
            if (written > MAX_BYTES) {
                val rotated = File(current.parentFile, ROTATED).also { it.delete() }
                current.renameTo(rotated)
                written = 0L
            }
            val data = line.toByteArray(Charsets.UTF_8)
            FileOutputStream(current, true).use { out ->
                out.write(data)
            }
            // Counts UTF-8 bytes rather than characters, so each Cyrillic letter adds two.
            written += data.size
        }
    }

    /**
     * "[Error]" and "Failed to start" match case-sensitively; "panic" and "fatal" match in any
     * case.
     */
    private fun isCoreProblem(message: String): Boolean =
        message.contains("[Error]") ||
            message.contains("panic", ignoreCase = true) ||
            message.contains("fatal", ignoreCase = true) ||
            message.contains("Failed to start")

    /** @param abnormal true, если последнее из новых завершений оказалось ненормальным. */
    private data class ExitSummary(val abnormal: Boolean)

    /**
     * Returns null below API 30, without an ActivityManager, or when no new records exist; a
     * failed query also yields no records. It keeps only main-process records newer than the
     * stored marker and asks for at most MAX_EXITS records.
     */
    private fun reportPreviousExits(context: Context): ExitSummary? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastSeen = prefs.getLong(KEY_LAST_EXIT_TS, 0L)
        val all = runCatching {
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXITS)
        }.getOrNull().orEmpty()
        val new = all.filter { it.processName == context.packageName && it.timestamp > lastSeen }
        if (new.isEmpty()) return null
        // Двигаем маркер до максимального ts среди новых завершений.
        prefs.edit().putLong(KEY_LAST_EXIT_TS, new.maxOf { it.timestamp }).apply()
        // Logs oldest first. pss and rss are in kilobytes, so 204800 is shown as 200МБ.
        for (exit in new.sortedBy { it.timestamp }) {
            val ts = synchronized(dateFormat) { dateFormat.format(Date(exit.timestamp)) }
            CoreLogStore.append(
                "Прошлый процесс (pid=${exit.pid}) завершился $ts: " +
                    "${reasonName(exit.reason)} status=${exit.status} " +
                    "importance=${exit.importance} pss=${exit.pss / 1024}МБ rss=${exit.rss / 1024}МБ" +
                    (exit.description?.let { " «$it»" } ?: "")
            )
            if (exit.reason == ApplicationExitInfo.REASON_ANR) logAnrTrace(exit)
        }
        // Only the newest exit decides the result: a crash followed by a user stop counts as
        // normal.
        val worst = new.maxBy { it.timestamp }
        return ExitSummary(abnormal = worst.reason !in NORMAL_REASONS)
    }

    /**
     * Logs up to the first 60 trace lines. If there is no trace stream or reading fails, nothing
     * is logged, not even the markers.
     */
    private fun logAnrTrace(exit: ApplicationExitInfo) {
        val lines = runCatching {
            exit.traceInputStream?.bufferedReader()?.useLines { seq ->
                seq.take(ANR_TRACE_LINES).toList()
            }
        }.getOrNull() ?: return
        CoreLogStore.append("── начало трейса ANR ──")
        lines.forEach { CoreLogStore.append("  $it") }
        CoreLogStore.append("── конец трейса ANR ──")
    }

    /**
     * The rotated file is older, so it is read first and the combined list stays chronological.
     * Example: 400 rotated lines plus 30 current lines replay as the last 120 rotated lines and
     * then all 30 current ones.
     */
    private fun replayTail(prevRotated: File, prevCurrent: File) {
        val lines = listOf(prevRotated, prevCurrent)
            .filter { it.exists() }
            .flatMap { runCatching { it.readLines() }.getOrNull() ?: emptyList() }
        if (lines.isEmpty()) return
        CoreLogStore.append("── журнал прошлого процесса, последние ${minOf(lines.size, REPLAY_LINES)} строк ──")
        lines.takeLast(REPLAY_LINES).forEach { CoreLogStore.append("  $it") }
        CoreLogStore.append("── конец журнала прошлого процесса ──")
    }

    /**
     * Codes not listed here fall back to UNKNOWN with the raw number.
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH (исключение Java/Kotlin)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (нативный краш)"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY (убит системой за память)"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED (обновление приложения)"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED (убит сигналом, в т.ч. перезапуск процесса)"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED (остановлено пользователем)"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "UNKNOWN($reason)"
    }
}
