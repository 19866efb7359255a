package cloud.raldaza.app.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Останавливает процесс xray; выполняется и при уже отменённой корутине.
 */
internal suspend fun stopXrayProcess(process: XrayProcess) {
    // NonCancellable lets stop finish even when the caller is already cancelled.
    withContext(NonCancellable) {
        process.stop()
    }
}
