/*
 * Turns the bytes of an observatory status response into a list of ObservatoryNode values by
 * walking the protobuf wire format by hand. parseResponse reads the outer message, opens field 1
 * as a nested message and hands each of its repeated field-1 entries to parseNode, which fills six
 * fields through forEachField. All three share the Reader cursor, which decodes varints and
 * length-delimited fields and skips anything else by wire type. Truncated or malformed input
 * raises IllegalStateException from check or error instead of returning a partial list.
 */
package cloud.raldaza.app.vpn.api

import kotlin.text.Charsets

/**
 * Разбор ответа observatory API.
 *
 * Wire-формат protobuf читается напрямую, без библиотеки protobuf.
 * Неизвестные поля пропускаются.
 */
object ObservatoryProto {

    // Запрос GetOutboundStatus без полей.
    val EMPTY_REQUEST: ByteArray = ByteArray(0)

    /**
     * Wire types sit in the low three bits of each field key; skip handles only these four, and
     * any other type makes it throw.
     */
    private const val WIRE_VARINT = 0
    private const val WIRE_FIXED64 = 1
    private const val WIRE_BYTES = 2
    private const val WIRE_FIXED32 = 5

    /** Достаёт список узлов из тела ответа. Неизвестные поля пропускаются. */
    fun parseResponse(body: ByteArray): List<ObservatoryNode> {
        val nodes = mutableListOf<ObservatoryNode>()
        val reader = Reader(body)
        while (reader.hasMore()) {
            val key = reader.readVarint()
            // A key packs the field number and the wire type: key 0x0A gives field 1 (0x0A ushr 3)
            // and wire 2 (0x0A and 7).
            val field = (key ushr 3).toInt()
            val wire = (key and 0x7).toInt()
            // An outer field 1 with any other wire type is skipped, not parsed.
            if (field == 1 && wire == WIRE_BYTES) {
                // Поле 1 — вложенное сообщение, в котором узлы лежат повторяющимся полем 1.
                val status = Reader(reader.readBytes())
                while (status.hasMore()) {
                    val nodeKey = status.readVarint()
                    val nodeWire = (nodeKey and 0x7).toInt()
                    if ((nodeKey ushr 3).toInt() == 1 && nodeWire == WIRE_BYTES) {
                        nodes.add(parseNode(status.readBytes()))
                    } else {
                        // Inner fields other than a length-delimited field 1 are stepped over so
                        // the loop stays aligned on the next key.
                        status.skip(nodeWire)
                    }
                }
            } else {
                reader.skip(wire)
            }
        }
        // An empty body, or one without field 1, yields an empty list; if field 1 occurs several
        // times, nodes from every occurrence are appended in order.
        return nodes
    }

    private fun parseNode(bytes: ByteArray): ObservatoryNode {
        // These defaults follow protobuf's rule that omitted fields read as zero, false or empty,
        // so a node without field 4 gets an empty tag.
        var alive = false
        var delayMs = 0L
        var lastErrorReason = ""
        var lastSeenSeconds = 0L
        var lastTrySeconds = 0L
        var outboundTag = ""
        // A repeated field keeps its last value, because each match overwrites the variable.
        forEachField(bytes) { field, wire, reader ->
            when {
                // Any nonzero varint counts as true.
                field == 1 && wire == WIRE_VARINT -> alive = reader.readVarint() != 0L
                field == 2 && wire == WIRE_VARINT -> delayMs = reader.readVarint()
                field == 3 && wire == WIRE_BYTES -> lastErrorReason = reader.readString()
                field == 4 && wire == WIRE_BYTES -> outboundTag = reader.readString()
                field == 5 && wire == WIRE_VARINT -> lastSeenSeconds = reader.readVarint()
                field == 6 && wire == WIRE_VARINT -> lastTrySeconds = reader.readVarint()
                else -> reader.skip(wire)
            }
        }
        return ObservatoryNode(
            outboundTag = outboundTag,
            alive = alive,
            delayMs = delayMs,
            lastErrorReason = lastErrorReason,
            lastSeenSeconds = lastSeenSeconds,
            lastTrySeconds = lastTrySeconds,
        )
    }

    /**
     * The callback must consume the value after each key, by reading or skipping it, or the next
     * pass would read value bytes as a key.
     */
    private inline fun forEachField(bytes: ByteArray, body: (field: Int, wire: Int, reader: Reader) -> Unit) {
        val reader = Reader(bytes)
        while (reader.hasMore()) {
            val key = reader.readVarint()
            body((key ushr 3).toInt(), (key and 0x7).toInt(), reader)
        }
    }

    /** Курсор по байтам protobuf-сообщения. */
    class Reader(private val bytes: ByteArray) {
        private var offset = 0

        fun hasMore(): Boolean = offset < bytes.size

        /**
         * Base-128, least significant group first: each byte gives 7 bits and a set high bit means
         * more follow, so bytes 0x96 0x01 give 0x16 or (1 shl 7) = 150.
         */
        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                check(offset < bytes.size) { "protobuf: varint оборвался" }
                // Shifts 0, 7, … 63 cover ten bytes; an eleventh would need shift 70 and fails
                // here.
                check(shift <= 63) { "protobuf: varint длиннее 10 байт" }
                val b = bytes[offset++]
                result = result or ((b.toLong() and 0x7f) shl shift)
                if ((b.toInt() and 0x80) == 0) return result
                shift += 7
            }
        }

        fun readBytes(): ByteArray {
            // The check below rejects a negative length or one that runs past the end of the
            // buffer.
            val length = readVarint().toInt()
            check(length >= 0 && offset + length <= bytes.size) { "protobuf: длина поля вне буфера" }
            val value = bytes.copyOfRange(offset, offset + length)
            offset += length
            return value
        }

        fun readString(): String = String(readBytes(), Charsets.UTF_8)

        /**
         * Skipping needs only the wire type: varints are read and dropped, fixed types advance 8
         * or 4 bytes, and length-delimited fields read their length and then jump over it.
         */
        fun skip(wire: Int) {
            when (wire) {
                WIRE_VARINT -> readVarint()
                WIRE_FIXED64 -> advance(8)
                WIRE_BYTES -> readBytes()
                WIRE_FIXED32 -> advance(4)
                else -> error("protobuf: неизвестный wire type $wire")
            }
        }

        private fun advance(count: Int) {
            check(offset + count <= bytes.size) { "protobuf: поле вне буфера" }
            offset += count
        }
    }
}
