package cloud.raldaza.app.vpn.net

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Cancelling the caller disconnects the connection so a blocked read is aborted.
suspend fun <T> HttpURLConnection.readCancellable(read: () -> T): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { disconnect() } }
        try {
            // The read runs only if the caller was not already cancelled before suspending.
            if (cont.isActive) cont.resume(read())
        } catch (e: Exception) {
            cont.resumeWithException(e)
        } finally {
            // This disconnects after success and failure too, not only on cancellation.
            disconnect()
        }
    }
