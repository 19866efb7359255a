/*
 * Fetches outbound status from a local Xray core by making one unary gRPC call over cleartext
 * HTTP/2 on 127.0.0.1. observatoryStatus opens a fresh socket on the IO dispatcher, sendUnaryCall
 * writes the whole request in one burst, readUnaryResponse collects the DATA frames of stream 1
 * until the stream ends, unwrap strips the 5-byte gRPC prefix and ObservatoryProto parses the
 * rest. Frames and header blocks are assembled byte by byte by frame, hpackLiteral and intBytes;
 * the contents of incoming HEADERS frames are never decoded. Protocol and I/O failures surface as
 * exceptions that callers can pass to logFailure.
 */
package cloud.raldaza.app.vpn.api

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Минимальный клиент Xray API (gRPC) для полинга observatory.
 *
 * Общается gRPC поверх h2c-сокета на loopback: один сокет на вызов,
 * один запрос, без мультиплексирования.
 *
 * HTTP/2 здесь намеренно примитивный: один stream, нет приоритизации и
 * padding'а, все заголовки — literal без Huffman, HPACK-таблица не
 * используется ни на отправке, ни на приёме; каждый запрос уходит на
 * свежем сокете.
 * gRPC-обёртка нужна минимально: 1 байт compression-флага + 4 байта длины.
 */
object XrayApiClient {

    private const val OBSERVATORY_METHOD =
        "/xray.core.app.observatory.command.ObservatoryService/GetOutboundStatus"

    // Таймаут подключения и чтения по умолчанию, мс.
    private const val DEFAULT_TIMEOUT_MS = 4_000

    // Защита от переполнения heap на заведомо мусорном ответе.
    private const val MAX_RESPONSE_BYTES = 1 shl 20

    // Порт API ядра выводится из SOCKS-порта.
    fun apiPortFor(socksPort: Int): Int = socksPort + 1_000

    // --- низкоуровневые константы кадров/хедеров ---
    private const val TYPE_DATA = 0x0
    private const val TYPE_HEADERS = 0x1
    private const val TYPE_RST_STREAM = 0x3
    private const val TYPE_SETTINGS = 0x4
    private const val TYPE_GOAWAY = 0x7
    private const val TYPE_WINDOW_UPDATE = 0x8

    /**
     * END_STREAM and ACK share bit 0x1; which meaning applies depends on the frame type.
     */
    private const val FLAG_END_STREAM = 0x1
    private const val FLAG_ACK = 0x1
    private const val FLAG_END_HEADERS = 0x4

    /**
     * Client-initiated streams take odd ids, and the single call here always uses 1.
     */
    private const val STREAM_ID = 1
    /**
     * 1 MiB, used as the connection-level WINDOW_UPDATE increment.
     */
    private const val MAX_FRAME_BYTES = 1 shl 20

    // Клиентское приветствие HTTP/2.
    private val PREFACE: ByteArray = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".toByteArray(Charsets.US_ASCII)

    suspend fun observatoryStatus(
        apiPort: Int,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): List<ObservatoryNode> = withContext(Dispatchers.IO) {
        // use closes the socket whether the call returns or throws.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", apiPort), timeoutMs)
            // soTimeout bounds each blocking read rather than the whole call: a read waiting
            // longer than timeoutMs throws SocketTimeoutException.
            socket.soTimeout = timeoutMs
            val out = socket.getOutputStream()
            val input = socket.getInputStream()
            sendUnaryCall(out, apiPort, OBSERVATORY_METHOD, ObservatoryProto.EMPTY_REQUEST)
            val payload = readUnaryResponse(input)
            ObservatoryProto.parseResponse(payload)
        }
    }

    private fun sendUnaryCall(
        out: OutputStream,
        apiPort: Int,
        method: String,
        body: ByteArray,
    ) {
        // The preface must be the first bytes on the connection, followed by a SETTINGS frame.
        out.write(PREFACE)
        // Пустой SETTINGS: остаёмся на значениях по умолчанию.
        out.write(frame(TYPE_SETTINGS, 0x0, 0, ByteArray(0)))
        // An increment on stream 0 raises only the connection window above its default of 65535;
        // stream 1 keeps its default window.
        out.write(frame(TYPE_WINDOW_UPDATE, 0x0, 0, intBytes(MAX_FRAME_BYTES)))
        val headers = hpackLiteral(":method", "POST") +
            hpackLiteral(":scheme", "http") +
            hpackLiteral(":path", method) +
            hpackLiteral(":authority", "127.0.0.1:$apiPort") +
            hpackLiteral("content-type", "application/grpc") +
            hpackLiteral("te", "trailers")
        out.write(frame(TYPE_HEADERS, FLAG_END_HEADERS, STREAM_ID, headers))
        // ACK на SETTINGS ядра на стриме 0.
        out.write(frame(TYPE_SETTINGS, FLAG_ACK, 0, ByteArray(0)))
        // gRPC message prefix: flag 0 for uncompressed, then a 4-byte big-endian length, so the
        // empty request becomes 00 00 00 00 00.
        val message = byteArrayOf(0) + intBytes(body.size) + body
        // END_STREAM on this DATA frame half-closes stream 1, which tells the server the request
        // is complete.
        out.write(frame(TYPE_DATA, FLAG_END_STREAM, STREAM_ID, message))
        out.flush()
    }

    private fun readUnaryResponse(input: InputStream): ByteArray {
        val messageBody = ArrayList<ByteArray>()
        var messageBytes = 0
        while (true) {
            // Every frame begins with a 9-byte header: 24-bit length, type, flags and a 31-bit
            // stream id; end of input here leaves the loop.
            val head = readFully(input, 9) ?: break
            // Big-endian: bytes 00 01 00 give a length of 256.
            val length = ((head[0].toInt() and 0xff) shl 16) or
                ((head[1].toInt() and 0xff) shl 8) or
                (head[2].toInt() and 0xff)
            val type = head[3].toInt() and 0xff
            val flags = head[4].toInt()
            val streamId = (((head[5].toInt() and 0x7f) shl 24) or
                ((head[6].toInt() and 0xff) shl 16) or
                ((head[7].toInt() and 0xff) shl 8) or
                (head[8].toInt() and 0xff))
            // The length is checked before readFully allocates a buffer of that size.
            check(length <= MAX_RESPONSE_BYTES) {
                "xray api: кадр $length байт больше допустимого"
            }
            // A payload cut short by end of input also leaves the loop.
            val payload = if (length == 0) ByteArray(0) else (readFully(input, length) ?: break)
            // Any other frame, such as the server's SETTINGS, PING or WINDOW_UPDATE, is read and
            // dropped without a reply.
            if (type == TYPE_DATA && streamId == STREAM_ID) {
                messageBody.add(payload)
                messageBytes += payload.size
                check(messageBytes <= MAX_RESPONSE_BYTES) {
                    "xray api: ответ длиннее $MAX_RESPONSE_BYTES байт"
                }
                if ((flags and FLAG_END_STREAM) != 0) return unwrap(messageBody, messageBytes)
            } else if (type == TYPE_HEADERS && streamId == STREAM_ID && (flags and FLAG_END_STREAM) != 0) {
                // Trailers ending the stream finish the call with whatever DATA arrived; with
                // none, unwrap fails its five-byte check.
                return unwrap(messageBody, messageBytes)
            } else if (type == TYPE_GOAWAY) {
                error("xray api: соединение закрыто ядром (GOAWAY)")
            } else if (type == TYPE_RST_STREAM && streamId == STREAM_ID) {
                error("xray api: вызов отклонён (RST_STREAM)")
            }
        }
        // When the connection closes without END_STREAM, the DATA already gathered is still used.
        check(messageBody.isNotEmpty()) { "xray api: ядро не ответило на вызов" }
        return unwrap(messageBody, messageBytes)
    }

    private fun unwrap(chunks: List<ByteArray>, total: Int): ByteArray {
        val body = ByteArray(total)
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(body, offset)
            offset += chunk.size
        }
        check(total >= 5) { "xray api: ответ короче заголовка gRPC" }
        check(body[0].toInt() == 0) { "xray api: сжатые ответы не поддерживаются" }
        // Big-endian message length: bytes 00 00 00 01 2C give 300.
        val length = ((body[1].toInt() and 0xff) shl 24) or
            ((body[2].toInt() and 0xff) shl 16) or
            ((body[3].toInt() and 0xff) shl 8) or
            (body[4].toInt() and 0xff)
        // Bytes after the first message, such as a second message, are dropped.
        check(length in 0..(total - 5)) { "xray api: длина сообщения не бьётся с кадром" }
        return body.copyOfRange(5, 5 + length)
    }

    /**
     * The header layout is the same one readUnaryResponse decodes: 24-bit length, type, flags,
     * 32-bit stream id.
     */
    private fun frame(type: Int, flags: Int, stream: Int, payload: ByteArray): ByteArray =
        byteArrayOf(
            (payload.size ushr 16).toByte(),
            (payload.size ushr 8).toByte(),
            payload.size.toByte(),
            type.toByte(),
            flags.toByte(),
            (stream ushr 24).toByte(),
            (stream ushr 16).toByte(),
            (stream ushr 8).toByte(),
            stream.toByte(),
        ) + payload

    // HPACK literal-without-indexing с новым именем: первый байт 0x00,
    // дальше 7-битный префикс длины с битом H=0 (Huffman off) — поэтому
    // имя и значение должны быть короче 127 байт.
    private fun hpackLiteral(name: String, value: String): ByteArray {
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        val valueBytes = value.toByteArray(Charsets.US_ASCII)
        // A 7-bit prefix of 0x7f would signal an extended length, so only lengths up to 126 fit in
        // the single byte written here.
        require(nameBytes.size < 0x7f && valueBytes.size < 0x7f) {
            "hpack: строка длиннее 126 байт"
        }
        // For example ("te", "trailers") encodes as 00 02 't' 'e' 08 followed by the eight value
        // bytes, 13 bytes in all.
        return byteArrayOf(0x00, nameBytes.size.toByte()) +
            nameBytes +
            byteArrayOf(valueBytes.size.toByte()) +
            valueBytes
    }

    /**
     * Big-endian four bytes, as HTTP/2 and the gRPC prefix both expect.
     */
    private fun intBytes(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(),
        (value ushr 16).toByte(),
        (value ushr 8).toByte(),
        value.toByte(),
    )

    /**
     * Returns null only at end of input; a short read just loops until count bytes have arrived.
     */
    private fun readFully(input: InputStream, count: Int): ByteArray? {
        val buffer = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(buffer, read, count - read)
            if (n < 0) return null
            read += n
        }
        return buffer
    }

    /** Пишет ошибку вызова API в лог ядра. */
    fun logFailure(error: Throwable) {
        // Uses the exception message, or the class name when the message is null.
        cloud.raldaza.app.vpn.CoreLogStore.append(
            "Balancer: Xray API не ответил: ${error.message ?: error.javaClass.simpleName}",
        )
    }
}
