package cloud.raldaza.fallback.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Лог туннеля: строки runtime и log-writer'а olcrtc, последние [MAX_LINES].
 */
class RelayLog {
    private val lines = MutableStateFlow<List<String>>(emptyList())
    val flow: StateFlow<List<String>> = lines.asStateFlow()

    /** Вызывается и из потоков olcrtc, поэтому update атомарный. */
    fun append(line: String) = lines.update { (it + line).takeLast(MAX_LINES) }

    private companion object {
        const val MAX_LINES = 500
    }
}
