package cloud.raldaza.app.vpn.watchdog

import android.content.Context
import cloud.raldaza.app.vpn.CoreLogStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал watchdog: по шагам записывает эпизоды проверки связи и хранит в файле
 * те из них, в которых были неудачи.
 */
object ReconnectJournal {
    enum class Kind { INFO, OK, FAIL }

    data class Step(val atMillis: Long, val kind: Kind, val text: String)

    data class Episode(
        val startedAtMillis: Long,
        val trigger: String,
        val steps: List<Step>,
        val outcome: String?,
        val outcomeOk: Boolean,
        /** ≠ 0 только для эпизодов, у которых есть итог. */
        val finishedAtMillis: Long,
    )

    /**
     * Episode being recorded. It is changed only under lock and turned into an Episode by freeze.
     */
    private class MutableEpisode(
        val startedAtMillis: Long,
        val trigger: String,
    ) {
        val steps = mutableListOf<Step>()
        var outcome: String? = null
        var outcomeOk: Boolean = false

        /** Был ли «плохой» шаг (или вызов keep) — иначе эпизод при закрытии не сохраняется. */
        var failed: Boolean = false
    }

    private var file: File? = null

    private const val FILE_NAME = "reconnect-log.json"

    private const val MAX_EPISODES = 40

    private const val MAX_STEPS = 300

    /** Минимальный интервал между записями файла из шагов; закрытие эпизода сохраняет сразу. */
    private const val SAVE_INTERVAL_MS = 15_000L

    private val lock = Any()
    private val saveLock = Any()

    private var lastSaveMillis = 0L
    /** Номер снимка: счётчик под [lock], последний записанный — под [saveLock]. */
    private var saveSeq = 0L
    private var writtenSeq = 0L
    private var current: MutableEpisode? = null

    /** Завершённые эпизоды. Все чтения/записи под [lock]. */
    private val saved = mutableListOf<Episode>()

    /**
     * То, что рисуется: завершённые эпизоды новые сверху (живой — самый верхний).
     * Живой эпизод попадает сюда лишь после первого «плохого» шага.
     */
    private val _episodes = MutableStateFlow<List<Episode>>(emptyList())
    val episodes: StateFlow<List<Episode>> = _episodes.asStateFlow()

    /** Читает файл в фоне и публикует журнал; повторный вызов ничего не делает. */
    fun init(context: Context) {
        // Only the first call sets the file, and later calls return here.
        if (file != null) return
        val target = File(context.applicationContext.filesDir, FILE_NAME)
        file = target
        thread(isDaemon = true, name = "raldaza-reconnect-journal") {
            val historical = runCatching {
                parse(target.readText())
            }.getOrDefault(emptyList())
            synchronized(lock) {
                // Episodes read from the file go in front, so they stay older than any episode
                // closed while loading ran. Trimming then drops the oldest ones from the start.
                saved.addAll(0, historical)
                while (saved.size > MAX_EPISODES) saved.removeAt(0)
                publish()
            }
        }
    }

    /** Начать запись нового эпизода. */
    fun begin(trigger: String) {
        synchronized(lock) {
            // Незакрытый эпизод закрывается как прерванный.
            closeLocked(outcome = null, ok = false)
            // Steps added after this go into the new episode.
            current = MutableEpisode(System.currentTimeMillis(), trigger)
        }
    }

    fun note(text: String) = add(Kind.INFO, text)

    fun ok(text: String) = add(Kind.OK, text)

    fun fail(text: String) = add(Kind.FAIL, text)

    /** Оставить живой эпизод в журнале, даже если в нём не было плохих шагов. */
    fun keep() = synchronized(lock) {
        current?.failed = true
        publish()
    }

    /** Закрыть живой эпизод с заданным итогом. */
    fun finish(outcome: String, ok: Boolean) = synchronized(lock) { closeLocked(outcome, ok) }

    /** Итог проверки пришёл, но эпизод ещё не закрыт — будет видно на экране до свёртки. */
    fun outcome(text: String, ok: Boolean) = synchronized(lock) {
        current?.apply {
            outcome = text
            outcomeOk = ok
        }
        publish()
    }

    /** Свёртка живого эпизода; записанный итог приоритетнее запасного. */
    fun end(fallback: String, fallbackOk: Boolean) {
        synchronized(lock) {
            val episode = current ?: return
            closeLocked(
                outcome = episode.outcome ?: fallback,
                ok = if (episode.outcome != null) episode.outcomeOk else fallbackOk,
            )
        }
    }

    fun clear() = synchronized(lock) {
        saved.clear()
        // Resetting the flag hides the live episode until its next FAIL. The file becomes an empty
        // array.
        current?.failed = false
        publish()
        save()
    }

    /** Текст эпизодов для экспорта. */
    fun exportText(): String {
        val clock = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)
        val text = buildString {
            for (episode in episodes.value) {
                append(clock.format(Date(episode.startedAtMillis)))
                append(" · ")
                append(episode.trigger)
                append(" · ")
                append(episode.outcome ?: "идёт")
                append('\n')
                for (step in episode.steps) {
                    val mark = when (step.kind) {
                        Kind.OK -> "✓"
                        Kind.INFO -> "·"
                        Kind.FAIL -> "✕"
                    }
                    append("  +").append(offset(step.atMillis - episode.startedAtMillis))
                    append(' ').append(mark).append(' ').append(step.text).append('\n')
                }
                append('\n')
            }
        }

        return text
    }

    /** «1.4 с» / «2 мин 10 с» от начала эпизода. */
    fun offset(ms: Long): String =
        if (ms < 60_000L) "%.1f с".format(Locale.US, ms / 1000.0)
        else "${ms / 60_000L} мин ${(ms % 60_000L) / 1000L} с"

    private fun add(kind: Kind, text: String) = synchronized(lock) {
        // Steps added without begin open an episode of their own.
        val episode = current ?: run {
            // Шаг вне начатой проверки всё равно записывается.
            MutableEpisode(System.currentTimeMillis(), trigger = "Вне проверки")
                .also { current = it }
        }
        if (episode.steps.size < MAX_STEPS) {
            episode.steps.add(Step(System.currentTimeMillis(), kind, text))
        } else if (episode.steps.size == MAX_STEPS) {
            episode.steps.add(
                Step(System.currentTimeMillis(), Kind.INFO, "Дальше шаги не пишутся")
            )
        }
        if (kind == Kind.FAIL) episode.failed = true
        // An episode reaches the screen and the file only once it has failed or keep was called.
        // Before that its steps live only in memory.
        if (episode.failed) {
            publish()
            // Между шагами файл пишется не чаще раза в [SAVE_INTERVAL_MS].
            if (System.currentTimeMillis() - lastSaveMillis > SAVE_INTERVAL_MS) save()
        }
    }

    private fun closeLocked(outcome: String?, ok: Boolean) {
        val episode = current ?: return
        current = null
        // An episode with no failure and no keep is dropped without a trace.
        if (!episode.failed) return
        saved.add(
            freeze(
                episode,
                outcome = outcome ?: "Прервано",
                ok = if (outcome == null) false else ok,
            )
        )
        while (saved.size > MAX_EPISODES) saved.removeAt(0)
        publish()
        save()
        CoreLogStore.append(
            "Watchdog: эпизод «${episode.trigger}» записан в журнал (${outcome ?: "прервано"})"
        )
    }

    private fun freeze(episode: MutableEpisode, outcome: String?, ok: Boolean): Episode = Episode(
        startedAtMillis = episode.startedAtMillis,
        trigger = episode.trigger,
        steps = episode.steps.toList(),
        outcome = outcome,
        outcomeOk = ok,
        finishedAtMillis = if (outcome != null) System.currentTimeMillis() else 0L,
    )

    /** Под [lock]. Публикует неизменяемый снимок журнала. */
    private fun publish() {
        // The live episode is shown with no outcome and with end 0.
        val live = current?.takeIf { it.failed }?.let { freeze(it, outcome = null, ok = false) }
        // Oldest-first becomes newest-first, with the live episode on top.
        _episodes.value = (saved + listOfNotNull(live)).asReversed()
    }

    /** Под [lock]: только сбор снимка и запись файла вне lock. */
    private fun save() {
        val target = file ?: return
        lastSaveMillis = System.currentTimeMillis()
        // Снимок под [lock] (вызывающий), запись — на фоновом потоке, под своим замком,
        // чтобы две записи не пересекались.
        val snapshot = _episodes.value.asReversed()
        val seq = ++saveSeq
        thread(isDaemon = true, name = "raldaza-reconnect-journal-save") {
            synchronized(saveLock) {
                // Потоки могут взять замок не по порядку: более старый снимок не пишется
                // поверх нового.
                if (seq < writtenSeq) return@synchronized
                writtenSeq = seq
                runCatching {
                    // The file is written under a temporary name and then renamed, so it is
                    // replaced whole or not at all. Any error is swallowed and the previous file
                    // stays.
                    val temporary = File(target.parentFile, "$FILE_NAME.tmp")
                    temporary.writeText(serialize(snapshot))
                    temporary.renameTo(target)
                }
            }
        }
    }

    private fun serialize(episodes: List<Episode>): String {
        val root = JSONArray()
        for (episode in episodes) {
            root.put(
                JSONObject().apply {
                    put("at", episode.startedAtMillis)
                    put("trigger", episode.trigger)
                    put("outcome", episode.outcome ?: "Прервано")
                    put("ok", episode.outcomeOk)
                    put("end", episode.finishedAtMillis)
                    val steps = JSONArray()
                    for (step in episode.steps) {
                        steps.put(
                            JSONObject()
                                .put("t", step.atMillis)
                                .put("k", step.kind.name)
                                .put("s", step.text)
                        )
                    }
                    put("steps", steps)
                }
            )
        }
        return root.toString()
    }

    private fun parse(raw: String): List<Episode> {
        val root = JSONArray(raw)
        return buildList {
            for (i in 0 until root.length()) {
                // Entries that are not objects are skipped.
                val node = root.optJSONObject(i) ?: continue
                val stepsJson = node.optJSONArray("steps") ?: JSONArray()
                add(
                    Episode(
                        startedAtMillis = node.optLong("at"),
                        trigger = node.optString("trigger"),
                        steps = buildList {
                            for (k in 0 until stepsJson.length()) {
                                val stepJson = stepsJson.optJSONObject(k) ?: continue
                                add(
                                    Step(
                                        atMillis = stepJson.optLong("t"),
                                        kind = runCatching { Kind.valueOf(stepJson.optString("k")) }
                                            .getOrDefault(Kind.INFO),
                                        text = stepJson.optString("s"),
                                    )
                                )
                            }
                        },
                        outcome = node.optString("outcome"),
                        outcomeOk = node.optBoolean("ok"),
                        finishedAtMillis = node.optLong("end"),
                    )
                )
            }
        }
    }
}
