package cloud.raldaza.app.vpn

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * App-wide dispatcher pools:
 *
 * - [tunnel]: dedicated cached pool, kept apart from Dispatchers.IO. Daemon threads.
 * - [storage]: small fixed pool.
 * - [probes]: capped view over Dispatchers.IO for parallel probes.
 * - [liveChecks]: small fixed pool for live-checks.
 */
object RaldazaDispatchers {

    // Dedicated pool for tunnel work.
    val tunnel: CoroutineDispatcher = Executors.newCachedThreadPool(
        namedFactory("raldaza-tunnel"),
    ).asCoroutineDispatcher()

    // Storage I/O.
    val storage: CoroutineDispatcher = Executors.newFixedThreadPool(
        2,
        namedFactory("raldaza-storage"),
    ).asCoroutineDispatcher()

    // Probe fan-out, capped at PROBE_PARALLELISM.
    val probes: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(PROBE_PARALLELISM)

    // Live-checks.
    val liveChecks: CoroutineDispatcher = Executors.newFixedThreadPool(
        3,
        namedFactory("raldaza-live-check"),
    ).asCoroutineDispatcher()

    /** Maximum number of concurrent probes. */
    private const val PROBE_PARALLELISM = 16

    /**
     * Each call has its own counter, so each pool numbers its threads from 1.
     */
    private fun namedFactory(prefix: String): ThreadFactory {
        val n = AtomicInteger(0)
        // Threads are named like "raldaza-storage-1" and "raldaza-storage-2". Daemon threads do
        // not keep the JVM alive on their own.
        return ThreadFactory { r -> Thread(r, "$prefix-${n.incrementAndGet()}").apply { isDaemon = true } }
    }
}
