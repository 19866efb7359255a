package cloud.raldaza.app.vpn

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Everything the tests talk to, on 127.0.0.1 only. */
object Loopback {
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** An HTTP server answering every path with 200 and [body]. */
    fun http(body: String = "ok"): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    fun HttpServer.url(path: String = "/") = "http://127.0.0.1:${address.port}$path"

    /**
     * A v2ray "server": a vless inbound on [port] with [uuid], out through freedom; with [redirectTo]
     * every connection, whatever host it names, goes to that loopback port instead.
     */
    class VlessServer(
        val port: Int = freePort(),
        val uuid: String = UUID.randomUUID().toString(),
        redirectTo: Int? = null,
    ) : AutoCloseable {
        private val redirect = redirectTo?.let { ""","settings":{"redirect":"127.0.0.1:$it"}""" }.orEmpty()
        private val config = File.createTempFile("vless-server", ".json").apply {
            writeText(
                """{"log":{"loglevel":"warning"},
                "inbounds":[{"listen":"127.0.0.1","port":$port,"protocol":"vless",
                  "settings":{"clients":[{"id":"$uuid"}],"decryption":"none"}}],
                "outbounds":[{"protocol":"freedom"$redirect}]}"""
            )
        }
        private var process: Process = start()

        private fun start(): Process {
            val p = ProcessBuilder("v2ray", "-config", config.absolutePath).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) return p
                Thread.sleep(50)
            }
            error("v2ray server did not listen on $port")
        }

        fun stop() { process.destroy(); process.waitFor() }
        fun restart() { process = start() }
        override fun close() = stop()
    }

    /** Points nativeLibraryDir at the stand-in core in stubs/xray. */
    fun useStubCore(app: Application) {
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
    }

    /**
     * Runs [block] off the main thread while doing the host's part on it ([hostStep]).
     */
    fun <T> hosted(app: Application, timeoutMs: Long = 30_000, block: suspend CoroutineScope.() -> T): T {
        val work = CoroutineScope(Dispatchers.Default).async(block = block)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!work.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            hostStep(app)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { work.await() }
    }

    /**
     * The host's part, once: a live [RaldazaVpnService] that has stopped itself is destroyed, as
     * the system does, before the next service intent the app sent reaches a (new) live instance.
     */
    fun hostStep(app: Application) {
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        shadowOf(app).nextStartedService?.let { intent ->
            val live = service ?: Robolectric.buildService(RaldazaVpnService::class.java, intent).create()
                .also { service = it }
            live.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private var startId = 0
    private var service: ServiceController<RaldazaVpnService>? = null
}
