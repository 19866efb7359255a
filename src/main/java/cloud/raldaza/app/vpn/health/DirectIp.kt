package cloud.raldaza.app.vpn.health

import android.net.Network
import cloud.raldaza.app.vpn.net.readCancellable
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

// Публичный IP напрямую, по очереди через сервисы из IP_SERVICES. Принимается
// не любое непустое тело, а только строка, совпадающая с IP_LITERAL; если ни
// один сервис не ответил так, возвращается пустая строка.
internal suspend fun directIp(network: Network?): String =
    HealthReporter.IP_SERVICES.firstNotNullOfOrNull { service ->
        runCatching {
            val url = URL(service)
            val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.useCaches = false
            // Every service gets the same User-Agent header.
            connection.setRequestProperty("User-Agent", "curl/8.5.0")
            connection.readCancellable {
                // Non-200 responses, timeouts and bodies that are not an address yield null, and
                // the next service is tried.
                if (connection.responseCode == 200) {
                    // Тело читается не больше чем на 256 байт.
                    val body = connection.inputStream.use { stream ->
                        String(
                            with(HealthReporter) { stream.readBytesLimited(limit = 256) },
                            Charsets.UTF_8
                        ).trim()
                    }
                    // Адрес возвращается в каноническом виде InetAddress.
                    return@readCancellable body
                        .takeIf { it.matches(HealthReporter.IP_LITERAL) }
                        ?.let { InetAddress.getByName(it).hostAddress }
                }
                null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }.orEmpty()
