/*
 * Process-wide pending flag that request sets and consume clears. Because it is a StateFlow,
 * several requests made before a consume merge into one pending value.
 */
package cloud.raldaza.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AutoConnectBus {

    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    fun request() {
        _pending.value = true
    }

    fun consume() {
        _pending.value = false
    }
}
