package cloud.raldaza.app.vpn.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Public surface of the VPN state-machine container.
 *
 * Implementation lives in [VpnControllerImpl].
 */
interface VpnController {
    val state: StateFlow<VpnState>
    /**
     * Collectors only see events emitted after they subscribe unless the implementation adds
     * replay, so connectAndAwait subscribes before dispatching.
     */
    val events: SharedFlow<VpnEvent>

    /**
     * Whether a stop of the VPN was requested.
     *
     * Defaults to a flow that is always `false`.
     */
    val stopRequested: StateFlow<Boolean>
        get() = NEVER_STOPPED

    /**
     * Submit a command. Acceptance is implementation-defined, so call
     * sites must not rely on the command being processed.
     */
    fun dispatch(command: VpnCommand)
}

/**
 * asStateFlow hides the mutable type, so no caller can set it, and the value stays false.
 */
private val NEVER_STOPPED: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
