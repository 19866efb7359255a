/*
 * Process-wide event bus: the service publishes ServiceEvent values to whoever collects events;
 * there is no replay, so late subscribers miss earlier events.
 */
package cloud.raldaza.app.vpn

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Синглтон-шина событий сервиса: публикация через tryEmit, буфер на 16 событий. */
object VpnServiceBridge {
    private val _events = MutableSharedFlow<ServiceEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<ServiceEvent> = _events.asSharedFlow()

    fun emit(event: ServiceEvent) {
        // tryEmit never suspends: with no subscribers the event is dropped, and once a slow
        // subscriber has 16 events pending it returns false and that event is not delivered.
        _events.tryEmit(event)
    }
}
