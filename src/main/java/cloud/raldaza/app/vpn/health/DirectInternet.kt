package cloud.raldaza.app.vpn.health

import android.net.Network
import cloud.raldaza.app.vpn.net.readCancellable
import java.net.HttpURLConnection
import java.net.URL

// Независимое HTTP-подтверждение общей интернет-достижимости: соединение
// открывается через Network?.openConnection, а без сети — обычным
// openConnection. Достижимость подтверждает только ответ 2xx/3xx (редиректы
// не отслеживаются); любая ошибка даёт false.
internal suspend fun directInternet(checkUrl: String, network: Network?): Boolean =
    runCatching {
        val url = URL(checkUrl)
        // With a null network, the process's default routing is used.
        val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        // A redirect response itself counts as reachable. Its target is never contacted.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.readCancellable {
            val code = connection.responseCode
            code in 200..399
        }
    }.getOrElse { false }
