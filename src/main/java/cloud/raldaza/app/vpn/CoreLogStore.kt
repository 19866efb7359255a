package cloud.raldaza.app.vpn

import cloud.raldaza.app.vpn.balancer.BalancerDebugStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Single in-process sink for all log output.
 *
 * Two buffers are maintained in parallel:
 *  - `appBuffer` — free-form entries written by our own code.
 *  - `xrayBuffer` — lines coming from xray-core.
 *
 * Keeping them split lets a viewer show either channel on its own. The
 * combined view merges both in arrival order via the timeline.
 */
object CoreLogStore {
    /**
     * Separate cap for each channel buffer and for the timeline. The timeline holds the newest
     * 1000 lines across both channels, so it can hold fewer lines of one channel than that
     * channel's buffer does.
     */
    private const val MAX_LINES = 1000
    /** Guard so a single long session with verbose logging doesn't eat the heap. */
    private const val MAX_TRACE_CHARS = 4_000_000

    /** One log entry with its channel + wall-clock time, kept in arrival order for the combined view.
     *  (The per-channel buffers below drop these two fields to stay lean.) */
    data class LogEntry(val timeMillis: Long, val category: LogCategory, val message: String) {
        fun formatLine(): String = "${timeFormatOf(timeMillis)} $message"
        fun formatTagged(): String = "${timeFormatOf(timeMillis)} [${category.name}] $message"

        /**
         * SimpleDateFormat is not thread-safe, so every use locks the one shared instance.
         */
        private fun timeFormatOf(millis: Long): String = synchronized(timeFormat) {
            timeFormat.format(Date(millis))
        }
    }

    /** While non-null, every line is appended here too. */
    private var trace: StringBuilder? = null

    private val appBuffer = ArrayDeque<String>()
    private val xrayBuffer = ArrayDeque<String>()
    private val timeline = ArrayDeque<LogEntry>()
    /**
     * A counter rather than the list, because StateFlow skips equal values; each change bumps it
     * so collectors re-read.
     */
    private val appRevision = MutableStateFlow(0L)
    private val xrayRevision = MutableStateFlow(0L)
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * The copy is taken under the same lock as add(), so collectors never see a buffer being
     * modified.
     */
    val appLines: Flow<List<String>> =
        appRevision.map { synchronized(this) { appBuffer.toList() } }
    val xrayLines: Flow<List<String>> =
        xrayRevision.map { synchronized(this) { xrayBuffer.toList() } }

    /** Chronological snapshot of both channels (oldest first). */
    @Synchronized
    fun entries(): List<LogEntry> = timeline.toList()

    enum class LogCategory { APP, XRAY }

    fun append(message: String) = add(LogCategory.APP, message)

    fun appendXray(message: String) {
        // Runs before the line is stored and outside the lock.
        BalancerDebugStore.onXrayLine(message)
        add(LogCategory.XRAY, message)
    }

    @Synchronized
    fun startTrace() { trace = StringBuilder() }

    @Synchronized
    fun stopTrace(): String? = trace?.toString().also { trace = null }

    @Synchronized
    private fun add(category: LogCategory, message: String) {
        val now = System.currentTimeMillis()
        val entry = LogEntry(now, category, message)
        DiagnosticsLog.write(category, now, message)
        // Length is checked before appending, so the trace can exceed the cap by one line. After
        // that, lines are dropped silently.
        trace?.let { if (it.length < MAX_TRACE_CHARS) it.append(entry.formatTagged()).append('\n') }
        if (timeline.size == MAX_LINES) timeline.removeFirst()
        timeline.addLast(entry)
        val buffer = if (category == LogCategory.APP) appBuffer else xrayBuffer
        val revision = if (category == LogCategory.APP) appRevision else xrayRevision
        if (buffer.size == MAX_LINES) buffer.removeFirst()
        buffer.addLast(entry.formatLine())
        revision.value = revision.value + 1
    }

    /** All lines (both channels, in arrival order) joined into
     *  one multi-line string. */
    fun combinedText(): String = entries().joinToString("\n") { it.formatTagged() }

    @Synchronized
    fun appText(): String = appBuffer.joinToString("\n")

    @Synchronized
    fun xrayText(): String = xrayBuffer.joinToString("\n")

    @Synchronized
    fun clear() {
        timeline.clear()
        appBuffer.clear()
        xrayBuffer.clear()
        // Both counters are bumped so viewers emit empty lists. An active trace keeps its text.
        appRevision.value = appRevision.value + 1
        xrayRevision.value = xrayRevision.value + 1
    }
}
