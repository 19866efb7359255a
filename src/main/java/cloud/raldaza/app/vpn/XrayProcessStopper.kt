package cloud.raldaza.app.vpn

/** Stops the xray process. */
internal class XrayProcessStopper(private val process: XrayProcess) {
    operator fun invoke() {
        // Called from a finally block, so it runs after success and failure alike.
        process.stop()
    }
}
