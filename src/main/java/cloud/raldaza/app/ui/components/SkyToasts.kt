package cloud.raldaza.app.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Глобальные всплывающие уведомления. Один источник истины для всего приложения: вызов
 * `SkyToasts.show("...")` отовсюду выставляет текущее сообщение. Тон (успех/ошибка/инфо)
 * определяется по тексту, если не задан явно.
 */
object SkyToasts {
    data class Message(
        val id: Long,
        val text: String,
        val tone: ToastTone
    )

    private val state = MutableStateFlow<Message?>(null)
    val current: StateFlow<Message?> = state.asStateFlow()

    /** Показывает сообщение. [tone] определяется по содержимому (см. [toneOf]) если не задан. */
    fun show(text: String, tone: ToastTone = toneOf(text)) {
        /**
         * Blank text is dropped without using up an id.
         */
        if (text.isBlank()) return
        /**
         * A fresh id makes repeating the same text a distinct Message, so the StateFlow still
         * emits instead of treating it as equal.
         */
        nextId += 1
        state.value = Message(id = nextId, text = text.trim(), tone = tone)
    }

    /** Снять конкретное сообщение, если оно всё ещё текущее. */
    fun dismiss(id: Long) {
        // Matching on id stops an older message's dismissal from clearing a newer one.
        if (state.value?.id == id) state.value = null
    }

    private var nextId: Long = 0

    /**
     * Угадывает тон по типичному началу / содержимому русских сообщений приложения. Глоссарий:
     *  - ERROR — "не …", "нет …", "не удалось", "не нашл", "недоступ", "нельзя", "ошибк"
     *  - OK    — "подключились", "переключились", "лучший сервер", "скопирован", "обновлён",
     *            "добавлен", "последняя версия"
     *  - INFO  — всё остальное
     */
    fun toneOf(text: String): ToastTone {
        // Trimming and lowercasing make matching case-insensitive, so "Не удалось" still counts as
        // an error.
        val t = text.trim().lowercase()
        return when {
            // ERROR is checked before OK, so text holding both kinds of marker counts as an error.
            // For example, "не удалось обновить" gives ERROR.
            t.startsWith("не ") || t.startsWith("нет ") -> ToastTone.ERROR
            t.contains("не удалось") || t.contains("не нашл") || t.contains("недоступ")
                || t.contains("нельзя") || t.contains("ошибк") -> ToastTone.ERROR
            t.startsWith("подключились") || t.startsWith("переключились") || t.startsWith("лучший сервер")
                || t.contains("скопирован") || t.contains("обновлён") || t.contains("добавлен")
                || t.contains("последняя версия") -> ToastTone.OK
            else -> ToastTone.INFO
        }
    }
}
