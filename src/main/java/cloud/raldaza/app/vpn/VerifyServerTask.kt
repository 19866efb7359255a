/*
 * Runs the blocking verification so that cancelling the coroutine can interrupt it, then stops the
 * given process through XrayProcessStopper.
 */
package cloud.raldaza.app.vpn

import cloud.raldaza.app.data.model.ServerConfig
import kotlinx.coroutines.runInterruptible

/**
 * Runs [XrayProbe.verifyServer] interruptibly and always stops xray afterwards,
 * whether it returned or threw.
 */
internal class VerifyServerTask(
    private val process: XrayProcess,
    private val probe: XrayProbe,
    private val server: ServerConfig,
    private val dnsServers: List<String>,
    private val port: Int,
) {
    suspend operator fun invoke(): ServerPingResult =
        try {
            // runInterruptible turns coroutine cancellation into a thread interrupt of the
            // blocking verifyServer call.
            runInterruptible {
                probe.verifyServer(
                    process = process,
                    server = server,
                    dnsServers = dnsServers,
                    socksPort = port,
                )
            }
        } finally {
            // process.stop is called directly on the current thread, with no dispatcher switch.
            XrayProcessStopper(process)()
        }
}
