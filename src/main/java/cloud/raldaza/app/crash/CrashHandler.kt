/*
 * Turns an uncaught exception into a report file and a crash screen. install replaces the default
 * uncaught-exception handler for the whole process. That handler calls write to save the report,
 * starts CrashActivity with the file path and then kills the process. listCrashFiles reads the
 * same DIR folder under filesDir back, so both rely on that shared folder name.
 */
package cloud.raldaza.app.crash

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ловит необработанные исключения: пишет краш-репорт в `filesDir/crashes`,
 * открывает [CrashActivity] с ним и завершает процесс.
 */
object CrashHandler {
    private const val DIR = "crashes"

    fun install(context: Context) {
        // Only the application context is kept, so the handler does not hold on to a passed
        // Activity after install returns.
        val app = context.applicationContext
        // Any earlier default handler is overwritten and is not called from here.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // runCatching swallows a failure to write the file or start the activity, so the
                // process is still killed below.
                val file = write(app, thread, error)
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // removes the activities already in that task.
                app.startActivity(
                    Intent(app, CrashActivity::class.java)
                        .putExtra(CrashActivity.EXTRA_PATH, file.absolutePath)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
            }
            // This runs whether or not the report step succeeded, so the crashed process never
            // continues.
            Process.killProcess(Process.myPid())
        }
    }

    /** Краш-репорты, новые первыми. */
    fun listCrashFiles(context: Context): List<File> =
        File(context.filesDir, DIR).listFiles { f -> f.isFile }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()

    private fun write(context: Context, thread: Thread, error: Throwable): File {
        val now = Date()
        val version = runCatching {
            // If package info can't be read, the version becomes null and the report shows it as
            // "null".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        // printStackTrace writes the full trace, including the chained causes.
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        val text = buildString {
            // Locale.US keeps the digits in the timestamp ASCII whatever the device locale is.
            appendLine("Время: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)}")
            appendLine("Версия: $version")
            appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Поток: ${thread.name}")
            appendLine()
            append(trace)
        }
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        // The file name includes milliseconds, so two crashes in the same second get different
        // files. writeText would overwrite a file that has the same name.
        return File(dir, "crash-${SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now)}.txt")
            .apply { writeText(text) }
    }
}
