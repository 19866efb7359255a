/*
 * STAND-IN for the olcrtc AAR's JNI bridge (class cloud.raldaza.fallback.bridge.OlcrtcNativeBridge
 * over the native olcrtc library). The real one joins the carrier's room (telemost/jazz/wbstream)
 * over WebRTC and carries the local SOCKS5 traffic, encrypted with the link's key, to the olcrtc
 * server on the other side; that needs the native library and the carrier, which this machine does
 * not have. This stand-in does only the local side, for real: start() serves SOCKS5 (no auth,
 * CONNECT) on 127.0.0.1:socksPort and relays each connection DIRECTLY to its destination, through
 * no carrier, room or key; it writes log lines through the log writer and protects its outgoing
 * sockets with the protector. check() measures a real round trip: a SOCKS5 greeting with a relay it
 * starts for the call on a free port. Transport, DNS, VP8 options, providers and the debug flag are
 * accepted and ignored; nothing is encrypted.
 */
package cloud.raldaza.fallback.bridge

import android.net.VpnService
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object OlcrtcNativeBridge {
    class OlcrtcAarMissingException : Exception("olcrtc AAR не подключён")

    private val loopback = InetAddress.getByName("127.0.0.1")
    @Volatile private var server: ServerSocket? = null
    @Volatile private var protector: VpnService? = null
    @Volatile private var logWriter: ((String) -> Unit)? = null
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    fun isAvailable(): Boolean = true
    fun isRunning(): Boolean = server != null

    fun setLink(mode: String) = Unit
    fun setTransport(transport: String) = Unit
    fun setDNS(dns: String) = Unit
    fun setVP8Options(fps: Int, batch: Int) = Unit
    fun setProviders() = Unit
    fun setDebug(enabled: Boolean) = Unit
    fun setProtector(service: VpnService) { protector = service }
    fun setLogWriter(writer: (String) -> Unit) { logWriter = writer }

    @Synchronized
    fun start(carrier: String, roomId: String, clientId: String, keyHex: String, socksPort: Int) {
        check(server == null) { "olcrtc already running" }
        val listener = ServerSocket(socksPort, 50, loopback)
        server = listener
        thread(isDaemon = true, name = "olcrtc-socks") { serve(listener) }
        log("socks5 on 127.0.0.1:$socksPort, $carrier room=$roomId client=$clientId (direct, no carrier)")
    }

    fun waitReady(timeoutMs: Long) {
        check(server?.isClosed == false) { "olcrtc not started" }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        open.forEach { runCatching { it.close() } }
    }

    fun check(
        carrier: String, transport: String, roomId: String, clientId: String, keyHex: String,
        socksPort: Int, timeoutMs: Long, vp8Fps: Int, vp8BatchSize: Int,
    ): Long = ServerSocket(0, 1, loopback).use { listener ->
        thread(isDaemon = true, name = "olcrtc-check") { serve(listener) }
        val started = System.nanoTime()
        Socket().use { socket ->
            socket.connect(listener.localSocketAddress, timeoutMs.toInt())
            socket.soTimeout = timeoutMs.toInt()
            socket.getOutputStream().write(byteArrayOf(5, 1, 0))
            val reply = DataInputStream(socket.getInputStream()).run { readUnsignedByte() to readUnsignedByte() }
            check(reply == 5 to 0) { "bad socks5 reply" }
        }
        (System.nanoTime() - started) / 1_000_000
    }

    private fun log(line: String) = logWriter?.invoke(line)

    private fun serve(listener: ServerSocket) {
        while (true) {
            val client = runCatching { listener.accept() }.getOrNull() ?: return
            thread(isDaemon = true, name = "olcrtc-relay") { runCatching { relay(client) } }
        }
    }

    /** One SOCKS5 CONNECT, relayed directly; stop() closes every socket still in [open]. */
    private fun relay(client: Socket) {
        open += client
        try {
            client.use { connect(it)?.use { target -> pipe(it, target) } }
        } finally {
            open -= client
        }
    }

    private fun connect(client: Socket): Socket? {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return null
        input.skipNBytes(input.readUnsignedByte().toLong())
        output.write(byteArrayOf(5, 0))
        // VER 5, CMD 1 (CONNECT), RSV, ATYP
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 1) return null
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            else -> return null
        }
        val port = input.readUnsignedShort()
        val target = Socket()
        protector?.protect(target)
        val connected = runCatching { target.connect(InetSocketAddress(host, port), 10_000) }.isSuccess
        // REP 0 (succeeded) or 4 (host unreachable), BND 0.0.0.0:0
        output.write(byteArrayOf(5, if (connected) 0 else 4, 0, 1, 0, 0, 0, 0, 0, 0))
        log(if (connected) "relay → $host:$port" else "relay ✗ $host:$port")
        return target.takeIf { connected }
    }

    private fun pipe(client: Socket, target: Socket) {
        open += target
        thread(isDaemon = true, name = "olcrtc-relay-up") {
            runCatching { client.getInputStream().copyTo(target.getOutputStream()) }
            runCatching { target.shutdownOutput() }
        }
        runCatching { target.getInputStream().copyTo(client.getOutputStream()) }
        open -= target
    }
}
