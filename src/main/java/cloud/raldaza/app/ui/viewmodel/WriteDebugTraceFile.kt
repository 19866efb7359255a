/*
 * Builds a debug trace report, writes it under the cache's logs folder and returns its absolute
 * path; runCatching turns any failure into null.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import cloud.raldaza.app.data.model.ServerConfig
import cloud.raldaza.app.vpn.DebugTraceReport
import java.io.File

/** Renders and writes the debug trace to a report file; null when writing fails. */
internal fun writeDebugTraceFile(
    context: Context,
    config: ServerConfig,
    outcome: DebugTraceReport.Outcome,
    configText: String?,
    trace: String,
    startedAt: Long,
): String? =
    runCatching {
        // A null versionName appears as "?" in the report.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        // The finish time is taken at writing, and a null configText becomes empty.
        val report =
            DebugTraceReport.build(
                server = config,
                outcome = outcome,
                config = configText.orEmpty(),
                trace = trace,
                appVersion = version,
                device = DebugTraceReport.currentDevice(),
                startedAtMillis = startedAt,
                finishedAtMillis = System.currentTimeMillis(),
            )
        // The mkdirs result is ignored; a missing folder fails the write.
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        // writeText replaces any existing file of that name.
        File(dir, DebugTraceReport.fileName(startedAt)).apply { writeText(report) }.absolutePath
    }.getOrNull()
