package cloud.raldaza.app.vpn

import android.content.Context
import cloud.raldaza.app.vpn.state.VpnControllerHolder
import cloud.raldaza.app.vpn.state.VpnState
import cloud.raldaza.fallback.runtime.PortGuard
import java.io.File
import java.io.EOFException
import java.io.InputStream
import java.net.Authenticator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Локальный SOCKS-вход с генерируемыми логином/паролем.
 *
 * Логин/пароль генерируются при первом запуске и хранятся приватно;
 * отдаются наружу только если самотест подтвердил, что клиент умеет
 * вход по паролю.
 */
object LocalSocks {

    data class Credentials(val user: String, val pass: String)

    private const val PREFS = "local_socks"
    private const val KEY_USER = "user"
    private const val KEY_PASS = "pass"

    /** Хост для локальных сокетов входа и самотеста. */
    private const val HOST = "127.0.0.1"
    private const val PORT_MIN = 20_000
    private const val PORT_SPAN = 30_000
    private const val API_PORT_OFFSET = 1000

    @Volatile private var stored: Credentials? = null
    @Volatile private var authWorks: Boolean? = null
    @Volatile private var port: Int = 0
    private val lock = Any()
    /** Для генерации creds/порта в одном месте. */
    private val random = SecureRandom()

    /** Поднять creds, поставить [Authenticator] и запустить самотест клиента в фоне.
     *  Повторный вызов после успешной инициализации ничего не делает. */
    fun init(context: Context) {
        if (stored != null) return
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var u = prefs.getString(KEY_USER, null)
        var p = prefs.getString(KEY_PASS, null)
        if (u.isNullOrEmpty() || p.isNullOrEmpty()) {
            u = "rz" + token(8)
            p = token(24)
            prefs.edit().putString(KEY_USER, u).putString(KEY_PASS, p).apply()
        }
        val creds = Credentials(u!!, p!!)
        stored = creds

        // Учётку отдаём только loopback-адресатам и только для SOCKS.
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                val fromSite = requestingSite?.isLoopbackAddress == true
                val fromHost = requestingHost == HOST || requestingHost == "localhost"
                if (!fromSite && !fromHost) return null
                val proto = requestingProtocol.orEmpty()
                if (!proto.startsWith("SOCKS", ignoreCase = true)) return null
                return PasswordAuthentication(creds.user, creds.pass.toCharArray())
            }
        })

        // Самотест запускаем в фоне, чтобы не блокировать старт процесса;
        // его результат кэшируется в [credentials].
        thread(isDaemon = true, name = "raldaza-socks-selftest") { credentials() }
    }

    /** Учётные данные для подстановки во вход — только если самотест подтвердил,
     *  что клиентский SOCKS умеет вход по паролю. Иначе `null`. */
    fun credentials(): Credentials? {
        val creds = stored ?: return null
        val known = authWorks
        val supported = known ?: synchronized(lock) {
            authWorks ?: selfTest(creds).also {
                authWorks = it
                CoreLogStore.append(
                    if (it) "Local SOCKS: вход по паролю включён"
                    else "Local SOCKS: клиент не умеет вход по паролю, порт остаётся открытым",
                )
            }
        }
        return if (supported) creds else null
    }

    /** Порт основного SOCKS-входа: при подключении — из состояния VPN, иначе
     *  ранее выбранный свободный порт (при отключении перепроверяется вместе
     *  с портом API). */
    fun mainPort(context: Context): Int = synchronized(lock) {
        val value = VpnControllerHolder.get(context.applicationContext).state.value
        when (value) {
            is VpnState.Connected -> return value.socksPort
            is VpnState.Disconnected ->
                if (port == 0 || !isFree(port) || !isFree(port + API_PORT_OFFSET)) port = pick()
            else -> if (port == 0) port = pick()
        }
        port
    }

    /** Порт SOCKS активного подключения или `null`, если VPN не подключён. */
    fun activePort(context: Context): Int? {
        val value = VpnControllerHolder.get(context.applicationContext).state.value
        return (value as? VpnState.Connected)?.let { it.socksPort }
    }

    /** Учётные данные первого `socks`-инбаунда в [configFile]. Возвращает `null`,
     *  если файл не читается или у инбаунда нет непустых учётных данных. */
    fun credentialsIn(configFile: File): Credentials? {
        return runCatching {
            val inbounds = JSONObject(configFile.readText()).optJSONArray("inbounds") ?: return null
            for (i in 0 until inbounds.length()) {
                val node = inbounds.optJSONObject(i) ?: continue
                if (node.optString("protocol") != "socks") continue
                val users = node.optJSONObject("settings")
                    ?.optJSONArray("accounts")
                    ?.optJSONObject(0)
                    ?: return null
                val user = users.optString("user")
                val pass = users.optString("pass")
                return if (user.isNotEmpty() && pass.isNotEmpty()) Credentials(user, pass) else null
            }
            null
        }.getOrNull()
    }

    private fun token(bytes: Int): String {
        val buf = ByteArray(bytes).also(random::nextBytes)
        return buf.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun pick(): Int {
        repeat(40) {
            val candidate = PORT_MIN + random.nextInt(PORT_SPAN)
            if (isFree(candidate) && isFree(candidate + API_PORT_OFFSET)) return candidate
        }
        // Запасной путь — свободный порт выделяет система.
        return ServerSocket(0, 1, InetAddress.getByName(HOST)).use { it.localPort }
    }

    private fun isFree(candidate: Int): Boolean = PortGuard.isFree(candidate)

    /** SOCKS5-рукопожатие через `Socket(Proxy.SOCKS)` против локального сервера,
     *  который сверяет присланную учётку с [expected]. При любой ошибке — `false`. */
    private fun selfTest(expected: Credentials): Boolean = runCatching {
        ServerSocket(0, 1, InetAddress.getByName(HOST)).use { server ->
            server.soTimeout = 2000
            var supports = false
            val serverThread = thread(isDaemon = true, name = "raldaza-socks-selftest-server") {
                runCatching {
                    server.accept().use { conn ->
                        conn.soTimeout = 2000
                        val input = conn.getInputStream()
                        val output = conn.getOutputStream()
                        // greeting
                        if (input.read() != 0x05) return@runCatching
                        val nMethods = input.read().coerceAtLeast(0)
                        val methods = ByteArray(nMethods).also { input.readFully(it) }
                        if (2.toByte() !in methods) return@runCatching
                        output.write(byteArrayOf(0x05, 0x02)) // ответ на приветствие: VER 5, метод 2 (логин/пароль)
                        // auth subnegotiation
                        if (input.read() != 0x01) return@runCatching
                        val uLen = input.read().coerceAtLeast(0)
                        val user = ByteArray(uLen).also { input.readFully(it) }.toString(Charsets.UTF_8)
                        val pLen = input.read().coerceAtLeast(0)
                        val pass = ByteArray(pLen).also { input.readFully(it) }.toString(Charsets.UTF_8)
                        supports = user == expected.user && pass == expected.pass
                        output.write(byteArrayOf(0x01, if (supports) 0x00 else 0x01))
                        if (!supports) return@runCatching
                        // читаем CONNECT-запрос
                        input.read(ByteArray(300))
                        output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0)) // ответ на CONNECT: успех, BND 0.0.0.0:0
                        output.flush()
                    }
                }
            }
            runCatching {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(HOST, server.localPort))).use {
                    it.connect(InetSocketAddress.createUnresolved("selftest.invalid", 80), 2000)
                }
            }
            serverThread.join(3000)
            supports
        }
    }.getOrDefault(false)

    private fun InputStream.readFully(buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = read(buffer, offset, buffer.size - offset)
            if (read < 0) throw EOFException()
            offset += read
        }
    }

}
