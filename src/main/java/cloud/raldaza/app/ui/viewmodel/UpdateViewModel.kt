/*
 * Checks the update mirrors for a manifest, downloads the APK mirror by mirror while checking its
 * SHA-256, and hands the finished file to the system installer. Progress lives in UpdateProgress:
 * checkNow publishes AVAILABLE, startDownload only starts from AVAILABLE and ends in DOWNLOADED or
 * back at the offer, and installApk only acts on DOWNLOADED. checkNow also fills apkUrls, which
 * startDownload reads later, and a ticker coroutine inside the download turns the shared byte
 * counters into a progress update once a second. User-facing results go to checkMessage for a
 * toast.
 */
package cloud.raldaza.app.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cloud.raldaza.app.data.model.UpdateInfo
import cloud.raldaza.app.data.model.UpdateProgress
import cloud.raldaza.app.data.repository.UpdateMirrors
import cloud.raldaza.app.vpn.LocalSocks
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel обновлений: проверка подписанного манифеста на зеркалах, загрузка APK
 * с проверкой sha256 и запуск установщика. Состояние живёт в [UpdateProgress].
 */
class UpdateViewModel(
    private val context: Context,
    private val mirrors: List<String> = UpdateMirrors.MIRRORS,
) : ViewModel() {

    /**
     * The flow is read straight from UpdateProgress, so updates made there by any writer show up
     * here.
     */
    val state: StateFlow<UpdateInfo> = UpdateProgress.state

    /** Текст результата ручной проверки для тоста; null — показывать нечего. */
    private val _checkMessage = MutableStateFlow<String?>(null)
    val checkMessage: StateFlow<String?> = _checkMessage.asStateFlow()

    /** Адреса APK в порядке зеркал из последней проверки. */
    @Volatile private var apkUrls: List<String> = emptyList()
    /**
     * Set only by startDownload, and checked there so a second tap during a running download is
     * ignored.
     */
    private var downloadJob: Job? = null

    fun clearCheckMessage() {
        _checkMessage.value = null
    }

    fun checkNow() {
        viewModelScope.launch(Dispatchers.IO) {
            val answer = UpdateMirrors.fetch(proxy(), mirrors)
            if (answer == null) {
                _checkMessage.value = "Не удалось проверить обновления"
                return@launch
            }
            val manifest = answer.manifest
            // If the installed version can't be read it becomes "", which parses to [0], so any
            // remote version with a nonzero part counts as newer.
            if (!isNewer(manifest.version, installedVersion())) {
                _checkMessage.value = "Установлена последняя версия"
                return@launch
            }
            // The URLs are stored even when the status below is left alone, so the next download
            // uses this check's mirror order.
            apkUrls = UpdateMirrors.apkUrls(manifest, answer.order)
            // Идущую загрузку или готовый APK проверка не сбрасывает.
            if (state.value.status == UpdateInfo.Status.IDLE || state.value.status == UpdateInfo.Status.AVAILABLE) {
                UpdateProgress.update(
                    UpdateInfo(
                        status = UpdateInfo.Status.AVAILABLE,
                        version = manifest.version,
                        changelog = manifest.notes,
                        downloadUrl = apkUrls.first(),
                        sha256 = manifest.sha256,
                        apkSize = manifest.size,
                        forced = manifest.forced,
                    ),
                )
            }
            _checkMessage.value = "Доступна версия ${manifest.version}"
        }
    }

    fun startDownload() {
        val offer = state.value
        if (offer.status != UpdateInfo.Status.AVAILABLE || downloadJob?.isActive == true) return
        // Empty apkUrls (no successful check in this ViewModel) falls back to the one URL already
        // stored in the offer.
        val urls = apkUrls.ifEmpty { listOf(offer.downloadUrl) }
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            // Each mirror attempt writes to this same path and overwrites the previous attempt's
            // bytes.
            val file = File(context.cacheDir, "updates/update.apk").apply { parentFile?.mkdirs() }
            var received = 0L
            // Starts from the manifest size and is replaced by the server's Content-Length when
            // that is positive.
            var total = offer.apkSize
            var lastByteAt = System.currentTimeMillis()
            UpdateProgress.update(offer.copy(status = UpdateInfo.Status.DOWNLOADING, totalBytes = total))
            // Раз в секунду: скорость за секунду и «застряла» — нет байтов дольше STALL_MS.
            val ticker = launch {
                var before = 0L
                while (true) {
                    delay(1_000)
                    // received drops back to 0 when the next mirror starts, so a tick can go from
                    // 3 MB down to 0.2 MB; the coerceAtLeast(0) then shows 0 B/s instead of a
                    // negative speed.
                    val now = received
                    UpdateProgress.update(
                        offer.copy(
                            status = UpdateInfo.Status.DOWNLOADING,
                            downloadedBytes = now,
                            totalBytes = total,
                            bytesPerSecond = (now - before).coerceAtLeast(0),
                            stalled = System.currentTimeMillis() - lastByteAt > STALL_MS,
                        ),
                    )
                    before = now
                }
            }
            var done: String? = null
            try {
                // Зеркала по очереди; прокси берётся заново для каждой попытки — после
                // подключения VPN загрузка идёт через его SOCKS-вход.
                done = urls.firstOrNull { url ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Progress restarts from zero for each mirror, matching the fresh digest
                    // above.
                    received = 0
                    // Network errors, timeouts and the non-200 check below all end up as a failed
                    // result, not a thrown exception. The sha comparison still runs, and the file
                    // is deleted.
                    val fetched = runCatching {
                        val connection = URL(url).openConnection(proxy() ?: Proxy.NO_PROXY) as HttpURLConnection
                        connection.connectTimeout = CONNECT_TIMEOUT_MS
                        connection.readTimeout = READ_TIMEOUT_MS
                        try {
                            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                            if (connection.contentLengthLong > 0) total = connection.contentLengthLong
                            connection.inputStream.use { input ->
                                file.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        // Lets cancellation stop a large download between 64 KiB
                                        // reads.
                                        ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                        digest.update(buffer, 0, read)
                                        received += read
                                        lastByteAt = System.currentTimeMillis()
                                    }
                                }
                            }
                        } finally {
                            connection.disconnect()
                        }
                    }
                    // runCatching also captures the CancellationException from the read loop, so
                    // this check rethrows it and stops the mirror loop instead of moving on to the
                    // next URL.
                    ensureActive()
                    // APK с чужим sha256 не годится: удаляем и пробуем следующее зеркало.
                    val sha = digest.digest().joinToString("") { "%02x".format(it) }
                    (fetched.isSuccess && sha == offer.sha256).also { if (!it) file.delete() }
                }
            } finally {
                // NonCancellable lets the ticker be cancelled and joined even while this job is
                // being cancelled, so no late tick can overwrite the final state set below.
                withContext(NonCancellable) { ticker.cancelAndJoin() }
                // Без готового APK (ошибка или отмена) загрузка снова предлагается.
                UpdateProgress.update(
                    done?.let {
                        // totalBytes is set to the bytes actually received, so the finished state
                        // shows a full bar even if the manifest size was different.
                        offer.copy(
                            status = UpdateInfo.Status.DOWNLOADED,
                            downloadUrl = it,
                            downloadedBytes = received,
                            totalBytes = received,
                            apkPath = file.absolutePath,
                        )
                    } ?: offer,
                )
            }
            // On cancellation the exception leaves through the finally block before this line, so
            // the message appears only when every mirror failed.
            if (done == null) _checkMessage.value = "Не удалось загрузить обновление"
        }
    }

    fun installApk() {
        val path = state.value.apkPath
        // Any other status, or a missing path, makes the call do nothing.
        if (state.value.status != UpdateInfo.Status.DOWNLOADED || path.isBlank()) return
        runCatching {
            // The authority must match a FileProvider declared for this package. If it doesn't,
            // the failure lands in onFailure below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(path))
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is required because the Factory passes the application context, not an
                // Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(install)
        }.onFailure {
            _checkMessage.value = "Не удалось открыть установщик"
        }
    }

    /** SOCKS-вход активного VPN (учётку подставляет Authenticator из [LocalSocks]); null — напрямую. */
    private fun proxy(): Proxy? =
        LocalSocks.activePort(context)?.let { Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", it)) }

    /**
     * A failed lookup or a null versionName gives "".
     */
    private fun installedVersion(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""

    /**
     * Uses the application context so the ViewModel does not keep an Activity alive.
     */
    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds an UpdateViewModel, whatever modelClass is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UpdateViewModel(context.applicationContext) as T
    }

    companion object {
        /**
         * A download counts as stalled after 8 s with no new bytes. The timeouts are in
         * milliseconds for HttpURLConnection.
         */
        private const val STALL_MS = 8_000L
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000

        /** Сравнение версий по числовым частям: "1.10.0" новее "1.9.2". */
        private fun isNewer(remote: String, installed: String): Boolean {
            // Splits on '.' and '-' and reads any non-numeric part as 0. For example, "2.0-rc"
            // gives [2, 0, 0], the same as "2.0.0".
            val a = remote.split('.', '-').map { it.toIntOrNull() ?: 0 }
            val b = installed.split('.', '-').map { it.toIntOrNull() ?: 0 }
            // The shorter list is padded with zeros, so "1.2" against "1.2.0" has no difference
            // and returns false.
            for (i in 0 until maxOf(a.size, b.size)) {
                val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (diff != 0) return diff > 0
            }
            return false
        }
    }
}
