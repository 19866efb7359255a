package cloud.raldaza.app.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import hev.sockstun.TProxyService
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Стартует/останавливает tun2socks: читает IP-пакеты с TUN-fd и переводит в TCP/UDP через
 * локальный SOCKS5 (LocalSocks). Движок — hev-socks5-tunnel (`TProxyService`).
 *
 * SOCKS5 поднимаем в `udp: 'udp'` режиме (UDP ASSOCIATE).
 */
class HevTun2Socks(private val context: Context) {

    /** Исход `start`: STARTED — нативный цикл запущен; FD_CLOSED — TUN-fd уже закрыт;
     *  ERROR — нативный запуск выбросил исключение; NATIVE_STUCK — предыдущий нативный цикл
     *  ещё не вышел, новый поверх него не стартуем. */
    enum class StartResult { STARTED, FD_CLOSED, ERROR, NATIVE_STUCK }

    /**
     * @param tunFd   TUN-дескриптор, полученный от VpnService.Builder#establish().
     * @param socksHost адрес моста (LocalSocks), обычно 127.0.0.1.
     * @param socksPort порт моста.
     * @param auth    логин/пароль SOCKS5 или null без авторизации.
     */
    fun start(tunFd: ParcelFileDescriptor, socksHost: String = "127.0.0.1", socksPort: Int = 10808,
              auth: LocalSocks.Credentials? = null): StartResult = synchronized(lock) {
        // TUN-fd уже закрыт — запускать нечего.
        if (!tunFd.fileDescriptor.valid()) {
            CoreLogStore.append("tun2socks: TUN-fd уже закрыт — запуск отменён")
            return StartResult.FD_CLOSED
        }
        // Не стартуем поверх ещё живого нативного цикла.
        if (!stopAndAwait()) {
            CoreLogStore.append("tun2socks: предыдущий цикл не вышел — новый НЕ стартуем поверх (синглтон)")
            return StartResult.NATIVE_STUCK
        }
        // From here on, no native loop is running. The nested stopAndAwait took the same monitor
        // reentrantly. The config file is rewritten at a fixed path on every start.
        val conf = writeConfig(socksHost, socksPort, auth)
        CoreLogStore.append("Запуск tun2socks через hev-socks5-tunnel")
        val started = runCatching { TProxyService.start(conf.absolutePath, tunFd.fd) }
            .onFailure { CoreLogStore.append("tun2socks ошибка запуска: ${it.message ?: it.javaClass.simpleName}") }
        if (started.isFailure) return StartResult.ERROR
        // Set only after a successful native start, so a failed start leaves nothing for
        // stopAndAwait to stop.
        running = true
        return StartResult.STARTED
    }

    /**
     * Просит нативный цикл остановиться и ждёт его выхода не дольше `timeoutMs`.
     * true ⇒ цикл вышел (или не был запущен), можно закрывать TUN-fd и стартовать новый.
     * `TProxyService.stop()` вызывается на отдельном фоновом потоке, чтобы зависшая остановка
     * не блокировала вызывающего; не успевшая остановка запоминается в `pendingStop`.
     */
    fun stopAndAwait(timeoutMs: Long = NATIVE_EXIT_WAIT_MS): Boolean = synchronized(lock) {
        // This check must precede the running check. After a timed-out stop, running stays true
        // until the late latch fires, so skipping this branch would launch a second stop().
        val pending = pendingStop
        if (pending != null) {
            // Предыдущий сброс так и не вышел — ждём тем же бюджетом; вышел — можно стартовать.
            val exited = pending.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (exited) {
                // Отложенная остановка завершилась — сбрасываем состояние.
                pendingStop = null
                running = false
                CoreLogStore.append("tun2socks остановлен (запоздало)")
            }
            else CoreLogStore.append("tun2socks: нативный цикл всё ещё не вышел")
            // The stop() request from the earlier call is still in flight, so no new one is issued
            // here.
            return@synchronized exited
        }
        if (!running) return@synchronized true
        val start = System.nanoTime()
        val latch = CountDownLatch(1)
        // Ошибку stop() ловим, чтобы countDown выполнился в любом случае.
        Thread({
            runCatching { TProxyService.stop() }
                .onFailure { CoreLogStore.append("tun2socks ошибка остановки: ${it.message ?: it.javaClass.simpleName}") }
            latch.countDown()
        }, "raldaza-tun-stop").apply { isDaemon = true }.start()
        // Waits at most timeoutMs. The stop thread is a daemon, so a hung stop() does not keep the
        // process alive.
        val exited = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (exited) {
            running = false
            // The elapsed time uses monotonic nanoTime. For example, 1_500_000_000 ns / 1_000_000
            // = 1500 ms.
            CoreLogStore.append("tun2socks остановлен за ${(System.nanoTime() - start) / 1_000_000}мс")
        } else {
            // Нативка ещё может завершиться позже — следующий stopAndAwait() дождётся pendingStop.
            pendingStop = latch
            CoreLogStore.append("tun2socks: нативный цикл не вышел за ${timeoutMs}мс")
        }
        exited
    }

    /**
     * Закрывает TUN-fd сразу, если отложенной остановки нет; иначе — на фоновом потоке после
     * выхода нативного цикла. Если цикл так и не вышел за `ORPHAN_FD_WAIT_MS`, fd остаётся открытым.
     */
    fun closeWhenExited(fd: ParcelFileDescriptor) {
        // This read is not under the lock; @Volatile makes the latest pendingStop visible.
        val pending = pendingStop
        if (pending == null) {
            // Close errors are ignored; the descriptor is being discarded either way.
            runCatching { fd.close() }
            return
        }
        Thread({
            if (pending.await(ORPHAN_FD_WAIT_MS, TimeUnit.MILLISECONDS)) {
                runCatching { fd.close() }
                CoreLogStore.append("tun2socks: TUN-fd закрыт после выхода нативного цикла")
            } else {
                // While the loop may still use the descriptor, closing it could let its number be
                // reused by another file.
                CoreLogStore.append("tun2socks: цикл завис — TUN-fd намеренно оставлен открытым")
            }
        }, "raldaza-tun-fd-close").apply { isDaemon = true }.start()
    }

    companion object {
        /** Общая блокировка start/stop. */
        private val lock = Any()
        /**
         * These fields live in the companion, so every HevTun2Socks instance shares one lock and
         * one native-loop state. A second instance cannot start a loop on top of another's.
         */
        @Volatile private var running = false

        /** Бюджет ожидания выхода нативного цикла по умолчанию. */
        const val NATIVE_EXIT_WAIT_MS = 3_000L

        /** Сколько фоновый поток ждёт выхода зависшего цикла, прежде чем отказаться закрывать TUN-fd. */
        private const val ORPHAN_FD_WAIT_MS = 60_000L

        /** Остановка, не уложившаяся в бюджет: пока latch не сработал, нативный цикл может
         *  ещё работать с TUN-fd. */
        @Volatile private var pendingStop: CountDownLatch? = null
    }

    private fun writeConfig(
        socksHost: String,
        socksPort: Int,
        auth: LocalSocks.Credentials?,
    ): File {
        // Учётные данные SOCKS5, если мост их требует; null — без авторизации.
        val credLines = auth?.let {
            "\n  username: '${it.user}'\n  password: '${it.pass}'"
        } ?: ""
        // udp: 'udp' — SOCKS5 UDP ASSOCIATE.
        val yaml = """
            misc:
              task-stack-size: 24576
              tcp-buffer-size: 65536
              connect-timeout: 5000
              tcp-read-write-timeout: 60000
              udp-read-write-timeout: 60000
              log-level: warn
            tunnel:
              mtu: 1500
            socks5:
              port: $socksPort
              address: '$socksHost'
              udp: 'udp'
        """.trimIndent() + credLines
        val file = File(context.cacheDir, "hev-tun2socks.yml")
        file.writeText(yaml)
        return file
    }
}
