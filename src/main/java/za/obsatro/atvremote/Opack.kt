/*
 * Serializes nulls, booleans, UUIDs, non-negative integers, floats, doubles, strings, byte arrays,
 * lists and maps into a tagged binary form, and parses that form back. Integers and lengths are
 * written little-endian, and small values or sizes are folded into the tag byte itself. pack
 * recurses through the value and keeps a table of earlier encodings, so a repeat is written as an
 * index into that table. unpack's Reader builds a matching table of decoded values in the same
 * order, and references resolve only while both tables line up entry for entry.
 */
package za.obsatro.atvremote

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * OPACK binary serialization — the value format companion frames carry.
 *
 * Repeated encoded values are replaced by back-references, compared by content
 * (`contentEquals`) so byte arrays dedup too. Integers are unsigned.
 */
object Opack {

    /**
     * Each call starts an empty reference table, so references never span two separately packed
     * values.
     */
    fun pack(value: Any?): ByteArray = encode(value, mutableListOf())

    /**
     * Builds the full encoding first, then returns it or a back-reference to a stored copy;
     * children are encoded recursively with the same table, so they register before their parent.
     */
    private fun encode(value: Any?, objects: MutableList<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        when (value) {
            null -> out.write(0x04)
            is Boolean -> out.write(if (value) 0x01 else 0x02)
            is UUID -> { out.write(0x05); out.write(ByteBuffer.allocate(16).putLong(value.mostSignificantBits).putLong(value.leastSignificantBits).array()) }
            is Int -> writeInt(out, value.toLong())
            is Long -> writeInt(out, value)
            is Float -> { out.write(0x35); out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array()) }
            is Double -> { out.write(0x36); out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array()) }
            is String -> {
                val b = value.toByteArray(Charsets.UTF_8)
                // Strings of up to 32 bytes carry their length in the tag (0x40..0x60); longer
                // ones use 0x61..0x64 followed by the length, e.g. 300 bytes gives 0x62, 0x2C,
                // 0x01, then the text.
                if (b.size <= 32) out.write(0x40 + b.size) else writeLength(out, 0x60, b.size.toLong())
                out.write(b)
            }
            is ByteArray -> {
                // Byte arrays follow the same pattern, using 0x70..0x90 and 0x91..0x94.
                if (value.size <= 32) out.write(0x70 + value.size) else writeLength(out, 0x90, value.size.toLong())
                out.write(value)
            }
            is List<*> -> {
                // Counts 0..14 sit in the tag's low nibble; 15 or more write the open tag 0xDF,
                // then the items, then the 0x03 terminator.
                out.write(0xD0 + minOf(value.size, 0xF))
                for (it in value) out.write(encode(it, objects))
                if (value.size >= 0xF) out.write(0x03)
            }
            is Map<*, *> -> {
                out.write(0xE0 + minOf(value.size, 0xF))
                for ((k, v) in value) { out.write(encode(k, objects)); out.write(encode(v, objects)) }
                if (value.size >= 0xF) out.write(0x03)
            }
            else -> throw IllegalArgumentException("cannot OPACK-encode ${value.javaClass}")
        }
        // These bytes serve as both the output and the lookup key for earlier identical encodings.
        val packed = out.toByteArray()

        // Object-reference dedup: an encoding seen before is written as its index.
        val index = objects.indexOfFirst { it.contentEquals(packed) }
        if (index >= 0) {
            val o = ByteArrayOutputStream()
            when {
                // Indices 0..32 fit in one tag byte 0xA0..0xC0; larger ones use 0xC1, 0xC2 or 0xC4
                // followed by 1, 2 or 4 index bytes.
                index < 0x21 -> o.write(0xA0 + index)
                index <= 0xFF -> { o.write(0xC1); writeLe(o, index.toLong(), 1) }
                index <= 0xFFFF -> { o.write(0xC2); writeLe(o, index.toLong(), 2) }
                else -> { o.write(0xC4); writeLe(o, index.toLong(), 4) }
            }
            return o.toByteArray()
        }
        // One-byte encodings are never stored, since a reference would be no shorter. Lists and
        // dictionaries are not stored either, as the reader never indexes them.
        if (packed.size > 1 && value !is List<*> && value !is Map<*, *>) objects.add(packed)
        return packed
    }

    private fun writeInt(out: ByteArrayOutputStream, v: Long) {
        // Negative Int or Long values throw IllegalArgumentException and are not encoded.
        require(v >= 0) { "negative integers are not supported by OPACK encoder" }
        when {
            // Values 0..39 become the single byte 0x08+v (39 gives 0x2F); larger ones get tag
            // 0x30..0x33 and 1, 2, 4 or 8 bytes, e.g. 300 gives 0x31, 0x2C, 0x01.
            v < 0x28 -> out.write((0x08 + v).toInt())
            v <= 0xFF -> { out.write(0x30); writeLe(out, v, 1) }
            v <= 0xFFFF -> { out.write(0x31); writeLe(out, v, 2) }
            v <= 0xFFFFFFFFL -> { out.write(0x32); writeLe(out, v, 4) }
            else -> { out.write(0x33); writeLe(out, v, 8) }
        }
    }

    private fun writeLength(out: ByteArrayOutputStream, base: Int, len: Long) {
        when {
            len <= 0xFF -> { out.write(base + 1); writeLe(out, len, 1) }
            len <= 0xFFFF -> { out.write(base + 2); writeLe(out, len, 2) }
            // Only strings have a 3-byte length form (0x63); byte arrays go from 2 length bytes
            // straight to 4 (0x93).
            base == 0x60 && len <= 0xFFFFFF -> { out.write(0x63); writeLe(out, len, 3) }
            base == 0x60 -> { out.write(0x64); writeLe(out, len, 4) }
            else -> { out.write(0x93); writeLe(out, len, 4) }
        }
    }

    private fun writeLe(out: ByteArrayOutputStream, v: Long, n: Int) {
        // Writes the low n bytes of v, least significant first; any higher bytes are dropped.
        for (i in 0 until n) out.write(((v shr (8 * i)) and 0xFF).toInt())
    }

    /**
     * Parses a single value from the start of data; any bytes after it are not examined.
     */
    fun unpack(data: ByteArray): Any? = Reader(data).read()

    /**
     * Holds the read cursor and the table of decoded values that back-references index; each
     * unpack call creates its own instance.
     */
    private class Reader(private val data: ByteArray) {
        private var pos = 0
        private val objects = mutableListOf<Any?>()

        // Reads past the end of data throw IllegalArgumentException rather than an array index
        // error.
        private fun u8(): Int { if (pos >= data.size) throw IllegalArgumentException("truncated OPACK data"); return data[pos++].toInt() and 0xFF }
        private fun take(n: Int): ByteArray { if (n < 0 || pos + n > data.size) throw IllegalArgumentException("truncated OPACK data"); return data.copyOfRange(pos, pos + n).also { pos += n } }
        // Assembles n bytes least significant first, e.g. 0x2C then 0x01 gives 300.
        private fun le(n: Int): Long { var v = 0L; for (i in 0 until n) v = v or (u8().toLong() shl (8 * i)); return v }

        fun read(): Any? {
            // The skip set here (one-byte encodings, references, lists and dictionaries) matches
            // what the encoder leaves out of its table, so indices agree.
            var shouldReference = true
            val tag = u8()
            val o: Any? = when (tag) {
                0x04 -> { shouldReference = false; null }
                0x01 -> { shouldReference = false; true }
                0x02 -> { shouldReference = false; false }
                0x03 -> throw IllegalArgumentException("unexpected OPACK terminator")
                // UUID bytes are big-endian, with the most significant half first, as the encoder
                // writes them.
                0x05 -> { val bb = ByteBuffer.wrap(take(16)); UUID(bb.long, bb.long) }
                // Tag 0x06 is read the same way as 0x36, as an 8-byte little-endian double.
                0x06 -> ByteBuffer.wrap(take(8)).order(ByteOrder.LITTLE_ENDIAN).double
                in 0x08..0x2F -> { shouldReference = false; (tag - 0x08).toLong() }             // small int
                // Floats come back widened to Double.
                0x35 -> ByteBuffer.wrap(take(4)).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
                0x36 -> ByteBuffer.wrap(take(8)).order(ByteOrder.LITTLE_ENDIAN).double
                in 0x30..0x33 -> le(1 shl (tag and 0xF))                                        // int
                in 0x40..0x60 -> { shouldReference = tag != 0x40; String(take(tag - 0x40), Charsets.UTF_8) } // short utf-8
                in 0x61..0x64 -> String(take(le(tag and 0xF).toInt()), Charsets.UTF_8)          // long utf-8
                in 0x70..0x90 -> { shouldReference = tag != 0x70; take(tag - 0x70) }            // short data
                in 0x91..0x94 -> take(le(1 shl ((tag and 0xF) - 1)).toInt())                    // long data
                in 0xA0..0xC0 -> { shouldReference = false; objects[tag - 0xA0] }               // short ref
                in 0xC1..0xC4 -> { shouldReference = false; objects[le(tag - 0xC0).toInt()] }   // long ref
                in 0xD0..0xDF -> {                                                              // list
                    shouldReference = false
                    val n = tag and 0xF
                    val l = mutableListOf<Any?>()
                    // Count 15 means the list is open-ended: items are read until a 0x03 byte, and
                    // pos++ consumes it; otherwise exactly n items follow.
                    if (n == 0xF) { while (peek() != 0x03) l.add(read()); pos++ } else repeat(n) { l.add(read()) }
                    l
                }
                in 0xE0..0xEF, in 0xF0..0xFF -> {                                               // dict
                    shouldReference = false
                    // Tags 0xF0..0xFF are also read as dictionaries, with the low nibble as the
                    // count.
                    val n = tag and 0xF
                    val m = linkedMapOf<Any?, Any?>()
                    // Each key is read before its value, so the value may reference entries the
                    // key added; a repeated key keeps its last value.
                    if (n == 0xF) { while (peek() != 0x03) { val k = read(); m[k] = read() }; pos++ } else repeat(n) { val k = read(); m[k] = read() }
                    m
                }
                else -> throw IllegalArgumentException("unsupported OPACK tag 0x%02x".format(tag))
            }
            // A value already present is not added twice; byte arrays are compared by content.
            if (shouldReference && objects.none { same(it, o) }) objects.add(o)
            return o
        }

        private fun peek(): Int {
            if (pos >= data.size) throw IllegalArgumentException("truncated OPACK data")
            return data[pos].toInt() and 0xFF
        }

        // ByteArray equals compares identity, so data items need contentEquals to count as
        // duplicates.
        private fun same(a: Any?, b: Any?): Boolean =
            if (a is ByteArray && b is ByteArray) a.contentEquals(b) else a == b
    }
}
