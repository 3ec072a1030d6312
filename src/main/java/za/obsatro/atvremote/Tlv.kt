package za.obsatro.atvremote

import java.io.ByteArrayOutputStream

/** TLV8 codec used by the HAP pairing protocol. */
object Tlv {
    // HAP TLV8 tag values
    const val METHOD = 0x00
    const val IDENTIFIER = 0x01
    const val SALT = 0x02
    const val PUBLIC_KEY = 0x03
    const val PROOF = 0x04
    const val ENCRYPTED_DATA = 0x05
    const val SEQ_NO = 0x06
    const val ERROR = 0x07
    const val BACK_OFF = 0x08
    const val SIGNATURE = 0x0A
    const val NAME = 0x11

    /**
     * Encode a map of tag -> value to TLV8 bytes. Values longer than 255 bytes
     * are split across consecutive records with the same tag; empty values
     * produce no record.
     */
    fun write(values: LinkedHashMap<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Records come out in the map's insertion order. An empty value never enters the loop.
        for ((tag, value) in values) {
            var offset = 0
            while (offset < value.size) {
                // The length field is one byte. For example, a 300-byte value becomes records of
                // 255 and 45 bytes.
                val chunk = minOf(255, value.size - offset)
                out.write(tag)
                out.write(chunk)
                out.write(value, offset, chunk)
                offset += chunk
            }
        }
        return out.toByteArray()
    }

    /** Decode TLV8 bytes into a tag -> value map, joining repeated tags. */
    fun read(data: ByteArray): HashMap<Int, ByteArray> {
        val result = HashMap<Int, ByteArray>()
        var offset = 0
        // Each record needs both tag and length bytes, so a lone trailing byte is ignored.
        while (offset + 2 <= data.size) {
            // Masking keeps tags and lengths 0..255 instead of negative Kotlin bytes.
            val tag = data[offset].toInt() and 0xFF
            val length = data[offset + 1].toInt() and 0xFF
            offset += 2
            // A record whose value runs past the end fails the whole decode.
            if (offset + length > data.size) throw IllegalArgumentException("bad TLV8 length")
            val chunk = data.copyOfRange(offset, offset + length)
            offset += length
            // Concatenates split values in arrival order, even when the repeats are not adjacent.
            result[tag] = result[tag]?.plus(chunk) ?: chunk
        }
        return result
    }

    /** Convenience: build TLV8 from ordered (tag, value) pairs. */
    fun tlv(vararg pairs: Pair<Int, ByteArray>): ByteArray {
        val map = LinkedHashMap<Int, ByteArray>()
        // A repeated tag keeps its first position but takes the last value.
        for ((k, v) in pairs) map[k] = v
        return write(map)
    }
}
