/*
 * Produces a shareable plain-text report of one connection attempt, plus helpers for a device
 * description and a file name. build lays out timing, app and device strings, server fields, the
 * outcome, the Xray config text and the log trace in labelled sections. Outcome carries either the
 * tunnel latency or a failure reason. Everything is stateless.
 */
package cloud.raldaza.app.vpn

import android.os.Build
import cloud.raldaza.app.data.model.ServerConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugTraceReport {
    /**
     * Sealed, so the when in build must handle every case; adding a subtype forces that branch to
     * be updated.
     */
    sealed interface Outcome {
        data class Connected(val latencyMs: Long) : Outcome
        data class Failed(val reason: String) : Outcome
    }

    fun build(
        server: ServerConfig,
        outcome: Outcome,
        config: String,
        trace: String,
        appVersion: String,
        device: String,
        startedAtMillis: Long,
        finishedAtMillis: Long
    ): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the
        // device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val result = when (outcome) {
            is Outcome.Connected -> "OK — подключение установлено (${outcome.latencyMs} мс через туннель)"
            is Outcome.Failed -> "FAILED — ${outcome.reason}"
        }
        return buildString {
            appendLine("=== Raldaza debug trace ===")
            // The warning comes first because config and trace are appended below exactly as
            // given.
            appendLine("!! ВНИМАНИЕ: файл содержит UUID/пароли/auth вашего сервера в открытом виде.")
            appendLine("!! Отправляйте только тому, кому доверяете доступ к подписке.")
            appendLine()
            appendLine("Время:      ${fmt.format(Date(startedAtMillis))} → ${fmt.format(Date(finishedAtMillis))}")
            // Plain difference, e.g. start 1000 and finish 3500 give 2500 мс.
            appendLine("Длительность: ${finishedAtMillis - startedAtMillis} мс")
            appendLine("Приложение: $appVersion")
            appendLine("Устройство: $device")
            appendLine()
            // A blank name falls back to the address.
            appendLine("Сервер:     ${server.name.ifBlank { server.address }}")
            appendLine("Адрес:      ${server.address}:${server.port}")
            appendLine("Протокол:   ${server.protocol} · ${server.network} · ${server.security}")
            appendLine("Источник:   ${if (server.isRawConfig) "JSON-подписка (готовый конфиг)" else "share-ссылка"}")
            appendLine("Finalmask:  ${if (server.hasFinalmask) "есть" else "нет"}")
            appendLine("Результат:  $result")
            appendLine()
            appendLine("--- Конфиг Xray (как отдан ядру) ---")
            // The placeholder keeps the section visible when nothing was passed.
            appendLine(config.ifBlank { "(конфиг не успел собраться)" })
            appendLine()
            appendLine("--- Лог (APP = приложение, XRAY = ядро, loglevel=debug + access) ---")
            appendLine(trace.ifBlank { "(лог пуст — ядро не успело ничего написать)" })
        }
    }

    fun currentDevice(): String =
        buildString {
            append("${Build.MANUFACTURER} ${Build.MODEL}")
            append(", Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            // The first ABI is the preferred one; "?" covers a null or empty array.
            append(", ${Build.SUPPORTED_ABIS?.firstOrNull() ?: "?"}")
        }

    fun fileName(startedAtMillis: Long): String {
        // The pattern has no spaces or colons, so the result is usable as a file name.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(startedAtMillis))
        return "raldaza-debug-$ts.txt"
    }
}
