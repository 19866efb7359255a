/*
 * Runs the bundled Xray executable from the app's native library directory as a child process for
 * a given config file, and watches over it. start checks the binary and config, then spawns the
 * process with stderr merged into stdout. It also starts two daemon threads: one waits for exit
 * and reports it, and one copies each output line to the logs and keeps a short tail. awaitReady
 * polls the local SOCKS port until it accepts connections, and failureReason pairs the exit status
 * with the last output lines. stop clears the shared process reference before destroying it, so a
 * deliberate shutdown is never reported as an unexpected exit.
 */
package cloud.raldaza.app.vpn

import android.content.Context
import android.os.Build
import android.util.Log
import cloud.raldaza.app.vpn.state.TunnelSpec
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque

class XrayProcess(
    private val context: Context,
    private val onUnexpectedExit: ((Int?) -> Unit)? = null,
    /** Чей это процесс (основное ядро или пробник) — для журнала. */
    private val ownerTag: String = "core",
) {
    /**
     * Volatile because the exit watcher and awaitReady read it without the monitor that start and
     * stop hold.
     */
    @Volatile
    private var process: Process? = null
    private var logThread: Thread? = null
    /**
     * Bounded tail of output lines: the reader thread writes it and failureReason reads it, each
     * under a lock on the deque itself.
     */
    private val recentOutput = ArrayDeque<String>()

    @Synchronized
    fun start(configPath: String) {
        // Stopping first keeps a restart from leaving two processes, and the old exit watcher then
        // sees a different reference and stays silent.
        stop()
        synchronized(recentOutput) { recentOutput.clear() }

        val binary = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        if (!binary.exists()) {
            throw IllegalStateException("Бинарь Xray не найден: ${binary.absolutePath}")
        }
        if (!binary.canExecute()) {
            // A failure here is ignored; the following check decides whether to throw.
            runCatching { binary.setExecutable(true) }
        }
        if (!binary.canExecute()) {
            throw IllegalStateException("Бинарь Xray не исполняемый: ${binary.absolutePath}")
        }

        val config = File(configPath)
        if (!config.exists() || config.length() <= 0L) {
            throw IllegalStateException("Файл конфигурации Xray отсутствует или пуст: $configPath")
        }

        CoreLogStore.append("Starting Xray [$ownerTag]: ${binary.absolutePath}")
        process = try {
            ProcessBuilder(binary.absolutePath, "run", "-config", configPath)
                .redirectErrorStream(true)
                .apply {
                    // Tells Xray which directory holds its geo data files.
                    environment()["XRAY_LOCATION_ASSET"] = GeoAssets.dir()
                }
                .start()
        } catch (error: Throwable) {
            throw IllegalStateException("Не удалось запустить процесс Xray: ${error.message}", error)
        }

        // A local reference lets both threads keep working with this instance after the field is
        // cleared or replaced.
        val started = process ?: return
        onUnexpectedExit?.let { notifyUnexpectedExit ->
            Thread {
                val exitCode = runCatching { started.waitFor() }.getOrNull()
                // Reports only if the field still holds this instance, because stop nulls it
                // before destroying the process.
                if (process === started) {
                    notifyUnexpectedExit(exitCode)
                }
            }.apply {
                name = "xray-death-watch"
                isDaemon = true
                start()
            }
        }
        logThread = Thread {
            runCatching {
                // The loop ends when the process closes its output, and runCatching absorbs read
                // errors once the stream is gone.
                started.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        Log.d(TAG, line)
                        CoreLogStore.appendXray(line)
                        rememberOutputLine(line)
                    }
                }
            }
        }.apply {
            name = "xray-log-reader"
            isDaemon = true
            start()
        }
    }

    fun awaitReady(
        timeoutMs: Long = 5_000,
        socksPort: Int = TunnelSpec.DEFAULT_SOCKS_PORT,
    ): Boolean {
        // With the 5000 ms default, a loopback port that refuses at once is probed about every 100
        // ms, so there are at most about 50 attempts.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Null means stop ran while this loop was waiting.
            val started = process ?: run {
                CoreLogStore.append("Xray остановлен во время ожидания готовности SOCKS")
                return false
            }
            if (!started.isRunning()) {
                CoreLogStore.append("Xray завершился до готовности SOCKS. ${failureReason()}")
                return false
            }
            if (canConnectToSocks(socksPort)) {
                return true
            }
            // On interrupt, restores the flag and gives up rather than keep polling.
            runCatching { Thread.sleep(100) }.onFailure {
                Thread.currentThread().interrupt()
                return false
            }
        }

        CoreLogStore.append("Xray не открыл SOCKS-порт за ${timeoutMs}мс. ${failureReason()}")
        return false
    }

    fun failureReason(): String {
        val started = process
        val status = when {
            started == null -> "процесс остановлен"
            else -> {
                // exitValue throws while the process is alive, which maps to null here.
                val exitCode = runCatching { started.exitValue() }.getOrNull()
                if (exitCode != null) "exit=$exitCode" else "процесс ещё жив"
            }
        }
        // The tail is copied under the lock and trimmed afterwards: of 12 stored lines, only the
        // last 3 are joined with " | ".
        val tail = synchronized(recentOutput) { recentOutput.toList() }
            .takeLast(3)
            .joinToString(" | ")
        return "($status; ${tail.ifBlank { "нет вывода ядра" }})"
    }

    private fun rememberOutputLine(line: String) {
        synchronized(recentOutput) {
            recentOutput.addLast(line)
            // Keeps at most 12 lines by dropping the oldest.
            while (recentOutput.size > MAX_RECENT_OUTPUT) {
                recentOutput.removeFirst()
            }
        }
    }

    @Synchronized
    fun stop() {
        process?.let {
            process = null
            CoreLogStore.append("Stopping Xray")
            runCatching {
                it.destroy()
                if (!it.waitForCompat(timeoutMs = 2_000)) {
                    CoreLogStore.append("Xray did not stop gracefully, forcing shutdown")
                    // The forced kill runs only on API 26 and above; older devices get just the
                    // plain destroy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        it.destroyForcibly()
                        it.waitForCompat(timeoutMs = 1_000)
                    }
                }
            }.onFailure { error ->
                Log.d(TAG, "Failed to stop Xray cleanly", error)
            }
        }
        logThread?.interrupt()
        logThread = null
    }

    /**
     * True only if a TCP connect to loopback completes within 250 ms, and the socket is closed
     * right away.
     */
    private fun canConnectToSocks(socksPort: Int): Boolean = runCatching {
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), 250)
        }
    }.isSuccess

    companion object {
        private const val TAG = "XrayProcess"
        private const val MAX_RECENT_OUTPUT = 12
    }
}

// exitValue() throws IllegalThreadStateException while the process is still running
private fun Process.isRunning(): Boolean =
    runCatching { exitValue(); false }.getOrElse { it is IllegalThreadStateException }

/**
 * Checks every 50 ms until the deadline; returns false on interrupt, otherwise whether the process
 * has exited by the final check.
 */
private fun Process.waitForCompat(timeoutMs: Long): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        if (!isRunning()) return true
        runCatching { Thread.sleep(50) }.onFailure {
            Thread.currentThread().interrupt()
            return false
        }
    }
    return !isRunning()
}
