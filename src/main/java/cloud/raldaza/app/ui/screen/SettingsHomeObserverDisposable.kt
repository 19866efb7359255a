package cloud.raldaza.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// DisposableEffectResult removing the given lifecycle observer from the observed owner when
// disposed.
class SettingsHomeObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Must receive the same observer instance that was added. Removing any other instance does
        // nothing, and the original keeps receiving events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
