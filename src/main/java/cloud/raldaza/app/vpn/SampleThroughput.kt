package cloud.raldaza.app.vpn

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Гонит [streams] параллельных потоков [streamWork]; каждые ~200 мс [onSample] получает
 * (текущая скорость B/s, доля таймбокса 0..1). Замер идёт до 8 с или до завершения всех
 * потоков. Результат считается по байтам ПОСЛЕ t=2с (после прогрева), а если такого окна
 * нет - по средней за весь замер.
 */
internal suspend fun XrayProbe.measureThroughput(
    streams: Int,
    onSample: (speedBps: Double, progress: Float) -> Unit,
    connections: XrayProbe.ConnectionRegistry,
    streamWork: suspend (onBytes: (Long) -> Unit) -> Unit,
): Double = coroutineScope {
    val totalBytes = AtomicLong(0)
    // Streams run in parallel on the probes dispatcher, so the shared total must be atomic.
    val onBytes: (Long) -> Unit = { totalBytes.addAndGet(it) }
    val jobs: List<Job> = (1..streams).map {
        launch(RaldazaDispatchers.probes) { streamWork(onBytes) }
    }
    val startAt = System.nanoTime()
    var steadyStart = startAt
    // -1 means the steady window has not started yet; any real byte count is zero or more.
    var steadyStartBytes = -1L
    try {
        delay(200)
        while (true) {
            val now = System.nanoTime()
            val bytesNow = totalBytes.get()
            val elapsed = now - startAt
            val elapsedMs = elapsed / 1_000_000L
            // Начало стабильного окна фиксируется на первом тике после 2 с прогрева.
            if (steadyStartBytes < 0 && elapsedMs >= 2_000L) {
                steadyStart = now
                steadyStartBytes = bytesNow
            }
            // The elapsed time is floored at 0.5 s so early ticks don't spike. For example,
            // 1,000,000 bytes at 200 ms reports 2,000,000 B/s, not 5,000,000.
            val speed = bytesNow * 1e9 / elapsed.coerceAtLeast(500_000_000L)
            onSample(speed, (elapsedMs / 8_000f).coerceIn(0f, 1f))
            if (elapsedMs >= 8_000L) break
            // The loop ends early once every stream has finished on its own.
            if (jobs.all { it.isCompleted }) break
            delay(200)
        }
    } finally {
        jobs.forEach { it.cancel() }
        // Отмена корутин не прерывает блокирующие операции на уже открытых сокетах,
        // поэтому соединения закрываются явно.
        connections.abortAll()
    }
    val endAt = System.nanoTime()
    val lifetimeBytes = totalBytes.get()
    // This throws even if all streams completed normally but none reported bytes.
    if (lifetimeBytes <= 0L) {
        throw IOException("замер не получил данных")
    }
    // Окно после 2с прогрева должно быть непустым, иначе берётся средняя за весь замер.
    val hasSteadyWindow = steadyStartBytes >= 0 && steadyStartBytes < lifetimeBytes && endAt > steadyStart
    val bytes = if (hasSteadyWindow) lifetimeBytes - steadyStartBytes else lifetimeBytes
    val windowStart = if (hasSteadyWindow) steadyStart else startAt
    // The end is at least one nanosecond after the start, so the fallback divisor is never zero.
    val windowEnd = if (hasSteadyWindow) endAt else endAt.coerceAtLeast(startAt + 1)
    bytes * 1e9 / (windowEnd - windowStart)
}
