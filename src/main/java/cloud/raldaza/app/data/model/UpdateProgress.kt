package cloud.raldaza.app.data.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton holding the current update download progress, exposed as a StateFlow.
 */
object UpdateProgress {
    private val _state = MutableStateFlow(UpdateInfo())
    val state: StateFlow<UpdateInfo> = _state.asStateFlow()

    /**
     * This replaces the whole state. An update equal to the current value emits nothing to
     * collectors.
     */
    fun update(info: UpdateInfo) {
        _state.value = info
    }

    fun reset() {
        _state.value = UpdateInfo()
    }
}
