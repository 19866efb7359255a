/*
 * Keeps the two xray geo databases in an app-private directory, first unpacking gzipped copies
 * bundled in the apk and later refreshing them from a list of mirrors, optionally through the
 * core's local SOCKS port. A file counts as present only when it exists and is at least
 * MIN_VALID_BYTES long; its contents are never checked. Unpacking and downloading both run on a
 * background IO scope and take the same mutex, so they never write the shared `.tmp` files at the
 * same time. init must run first: every other entry point either returns early or throws while the
 * context is null.
 */
package cloud.raldaza.app.vpn

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Менеджер геобаз geoip.dat/geosite.dat для xray.
 *
 * Файлы лежат во внутреннем каталоге приложения. Базы вшиты в apk —
 * сжатыми, в `assets/` — и при первом запуске разворачиваются на
 * устройство без сети. Раз в неделю их можно обновить в фоне с зеркал,
 * по желанию через локальный SOCKS-порт ядра.
 */
object GeoAssets {

    private const val DIR_NAME = "xray-assets"
    /**
     * A file shorter than this is treated as missing. The threshold applies to local files,
     * finished downloads and unpacked assets.
     */
    private const val MIN_VALID_BYTES = 100_000L

    private data class AssetFile(
        val name: String,
        val urls: List<String>,
    )

    // Зеркала для загрузки каждой базы, по порядку попыток.
    private val assetFiles = listOf(
        AssetFile(
            name = "geoip.dat",
            urls = listOf(
                "https://cdn.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geoip.dat",
                "https://fastly.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geoip.dat",
                "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
            ),
        ),
        AssetFile(
            name = "geosite.dat",
            urls = listOf(
                "https://cdn.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geosite.dat",
                "https://fastly.jsdelivr.net/gh/Loyalsoldier/v2ray-rules-dat@release/geosite.dat",
                "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
            ),
        ),
    )

    @Volatile
    private var appContext: Context? = null

    /** Запоминает контекст приложения; повторные вызовы ничего не делают. */
    fun init(context: Context) {
        // After the first call, later calls skip everything here, including the unpack check.
        if (appContext == null) {
            appContext = context.applicationContext
            // The directory must exist before any `.tmp` file is opened in it, both here and in
            // downloadTo.
            assetDir().mkdirs()
            // Развернуть вшитые базы, если их ещё нет.
            if (!available()) scope.launch { unpackBundledIfMissing() }
        }
    }

    /**
     * Распаковывает вшитые в apk базы (`<имя>.gz` в assets) для тех файлов,
     * которых локально нет или которые слишком малы.
     */
    private suspend fun unpackBundledIfMissing() {
        val context = appContext ?: return
        // A download may have finished while this coroutine waited for the lock, so availability
        // is checked again inside it.
        downloadMutex.withLock {
            if (available()) return@withLock
            for (asset in assetFiles) {
                val file = localFile(asset)
                if (isValid(file)) continue
                runCatching {
                    // Extracting into a separate file keeps a half-written stream from taking the
                    // real name. Only a result that passes the size threshold replaces the target.
                    val tmp = File(assetDir(), "${asset.name}.tmp")
                    context.assets.open("${asset.name}.gz").use { source ->
                        GZIPInputStream(source).use { input ->
                            FileOutputStream(tmp).use { out -> input.copyTo(out) }
                        }
                    }
                    if (tmp.length() >= MIN_VALID_BYTES) {
                        file.delete()
                        tmp.renameTo(file)
                    } else {
                        tmp.delete()
                    }
                }.onFailure {
                    // A missing or broken bundled asset is only logged, and the loop moves on to
                    // the next file.
                    CoreLogStore.append("GeoAssets: распаковка ${asset.name} не удалась: ${it.message}")
                }
            }
            if (available()) CoreLogStore.append("GeoAssets: базы развёрнуты из комплекта")
        }
    }

    /** Каталог с базами; пустая строка — контекста ещё нет. */
    fun dir(): String = appContext?.let { File(it.filesDir, DIR_NAME).absolutePath } ?: ""

    /** Есть ли локально обе геобазы достаточного размера. */
    fun available(): Boolean {
        if (appContext == null) return false
        return assetFiles.all { isValid(localFile(it)) }
    }

    /**
     * Убеждается, что свежие базы есть, в фоне. [socksPort] — локальный
     * SOCKS5 работающего ядра; когда он передан, качаем через него.
     */
    fun ensureFreshAsync(socksPort: Int? = null) {
        val context = appContext ?: return
        // This pre-check avoids launching a coroutine at all when both files are valid and less
        // than TTL_MS old.
        if (available() && !isStale(context)) return
        scope.launch {
            downloadMutex.withLock {
                if (available() && !isStale(context)) return@withLock
                // `all` stops at the first false, so if geoip.dat cannot be obtained, geosite.dat
                // is not attempted in this run.
                val ok = assetFiles.all { downloadIfPossible(it, socksPort) }
                // The timestamp is written only when every asset reports success. That also
                // happens when all mirrors fail but a valid older file is already on disk.
                if (ok) {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()
                    CoreLogStore.append("GeoAssets: базы обновлены")
                }
            }
        }
    }

    private fun isStale(context: Context): Boolean {
        val last = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_UPDATE, 0L)
        // When no update has ever been stored, last is 0, so the difference exceeds TTL_MS and the
        // bases count as stale.
        return System.currentTimeMillis() - last > TTL_MS
    }

    private fun downloadIfPossible(asset: AssetFile, socksPort: Int?): Boolean {
        val proxy = if (socksPort != null) {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(LOCAL_SOCKS_HOST, socksPort))
        } else Proxy.NO_PROXY
        // Mirrors are tried in list order, and the first successful download ends the loop.
        for (url in asset.urls) {
            val ok = runCatching { downloadTo(url, asset, proxy) }
                .getOrElse {
                    CoreLogStore.append("GeoAssets: ${asset.name} с $url не вышло: ${it.message}")
                    false
                }
            if (ok) return true
        }
        // Even when every mirror fails, this returns true if an existing local copy is still
        // valid. For example, a 5 MB geoip.dat from an earlier run is kept and reported as
        // success.
        return isValid(localFile(asset))
    }

    private fun downloadTo(url: String, asset: AssetFile, proxy: Proxy): Boolean {
        val connection = (URL(url).openConnection(proxy) as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            instanceFollowRedirects = true
        }
        return try {
            // A non-2xx response returns false without touching any file, and the connection is
            // still closed in finally.
            if (connection.responseCode !in 200..299) return false
            val tmp = File(assetDir(), "${asset.name}.tmp")
            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { out -> input.copyTo(out) }
            }
            if (tmp.length() < MIN_VALID_BYTES) {
                tmp.delete()
                return false
            }
            // Заменяем старый файл скачанным.
            val target = localFile(asset)
            target.delete()
            // The method's result is whether the rename succeeded. The old file has already been
            // deleted at this point.
            tmp.renameTo(target)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * checkNotNull throws if init has not run yet. Public callers return early before reaching
     * this.
     */
    private fun assetDir(): File = File(checkNotNull(appContext).filesDir, DIR_NAME)

    private fun localFile(asset: AssetFile): File = File(assetDir(), asset.name)

    private fun isValid(file: File): Boolean = file.exists() && file.length() >= MIN_VALID_BYTES

    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val LOCAL_SOCKS_HOST = "127.0.0.1"

    // Базы считаются устаревшими через неделю после последнего обновления.
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    private const val PREFS_NAME = "geo_assets"
    private const val KEY_LAST_UPDATE = "last_update_millis"

    /**
     * With SupervisorJob, a failed background job does not cancel the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloadMutex = Mutex()
}
