/*
 * Checks the byte-level codecs against fixed byte arrays: Opack's headers for short and long
 * values, fifteen-entry containers and back-references, Tlv's splitting of values over 255 bytes,
 * and Credentials' text form. Decoding must give back the packed value, and malformed or short
 * input must throw IllegalArgumentException.
 */
package za.obsatro.atvremote

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Opack, Tlv and the Credentials text form. */
class CodecTest {
    /**
     * Takes the low 8 bits of each int, so 0xFF becomes byte -1.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun opackEncodesTheCommentedExamples() {
        assertArrayEquals(bytes(0x43, 'a'.code, 'b'.code, 'c'.code), Opack.pack("abc"))
        assertArrayEquals(bytes(0x0D), Opack.pack(5))
        // The two bytes after the header are 300 in little-endian order: 0x2C + 0x01 * 256 = 300.
        assertArrayEquals(bytes(0x31, 0x2C, 0x01), Opack.pack(300))
        // Integers come back as Long whatever width they were packed in.
        assertEquals(300L, Opack.unpack(bytes(0x31, 0x2C, 0x01)))
    }

    @Test fun opackLongStringsAndDataCarryTheirLength() {
        val text = "x".repeat(40)
        val packedText = Opack.pack(text)
        // A 40-character string has one header byte followed by a length byte of 40.
        assertArrayEquals(bytes(0x61, 40), packedText.copyOfRange(0, 2))
        assertEquals(text, Opack.unpack(packedText))
        val data = ByteArray(300) { it.toByte() }
        val packedData = Opack.pack(data)
        // 300 bytes of data carry the same little-endian length, 0x2C 0x01, after one header byte.
        assertArrayEquals(bytes(0x92, 0x2C, 0x01), packedData.copyOfRange(0, 3))
        assertArrayEquals(data, Opack.unpack(packedData) as ByteArray)
    }

    @Test fun opackFifteenEntriesEndWithTerminator() {
        val list = (0L until 15L).toList()
        val packedList = Opack.pack(list)
        assertEquals(0xDF, packedList.first().toInt() and 0xFF)
        // Fifteen entries take header 0xDF and end with a closing 0x03 byte; the map below is
        // checked for header 0xEF and a round trip.
        assertEquals(0x03, packedList.last().toInt())
        assertEquals(list, Opack.unpack(packedList))
        val map = (0L until 15L).associate { "k$it" to it }
        val packedMap = Opack.pack(map)
        assertEquals(0xEF, packedMap.first().toInt() and 0xFF)
        assertEquals(map, Opack.unpack(packedMap))
    }

    @Test fun opackBackReferencesResolveAfterNestedContainers() {
        val message = linkedMapOf("_c" to mapOf("state" to 300L), "_i" to "_hidC", "name" to "_hidC", "again" to 300L)
        val packed = Opack.pack(message)
        // "_hidC" and 300 are written once, then referenced.
        assertEquals(2, packed.count { (it.toInt() and 0xFF) in 0xA0..0xC0 })
        assertEquals(message, Opack.unpack(packed))
        // An empty string and empty data are one byte each, so neither takes a slot in the table.
        val afterEmpty = Opack.unpack(Opack.pack(listOf("", ByteArray(0), "_hidC", "_hidC"))) as List<*>
        // drop(2) skips the empty string and empty data, so the last two items show that the
        // reference to "_hidC" still resolves to the right entry.
        assertEquals(listOf("_hidC", "_hidC"), afterEmpty.drop(2))
    }

    @Test fun opackTruncatedDataThrows() {
        // Both inputs are cut short: the header that packs a three-character string followed by
        // one byte, and a fifteen-entry list that ends before its closing byte.
        assertThrows(IllegalArgumentException::class.java) { Opack.unpack(bytes(0x43, 'a'.code)) }
        assertThrows(IllegalArgumentException::class.java) { Opack.unpack(bytes(0xDF, 0x09)) }
    }

    @Test fun tlvSplitsLongValuesAndJoinsThem() {
        val value = ByteArray(300) { it.toByte() }
        val encoded = Tlv.tlv(Tlv.PUBLIC_KEY to value, Tlv.SEQ_NO to bytes(3))
        // The 300-byte value is split into fragments of 255 and 45 bytes, each with a type byte
        // and a length byte, plus 3 bytes for SEQ_NO: 2 + 255 + 2 + 45 + 3 = 307.
        assertEquals(2 + 255 + 2 + 45 + 3, encoded.size)
        assertEquals(255, encoded[1].toInt() and 0xFF)
        assertEquals(45, encoded[2 + 255 + 1].toInt())
        // read joins consecutive fragments of one type back into a single 300-byte value.
        val decoded = Tlv.read(encoded)
        assertArrayEquals(value, decoded[Tlv.PUBLIC_KEY])
        assertArrayEquals(bytes(3), decoded[Tlv.SEQ_NO])
        // The SALT entry claims 5 bytes but only 2 follow.
        assertThrows(IllegalArgumentException::class.java) { Tlv.read(bytes(Tlv.SALT, 5, 1, 2)) }
    }

    @Test fun credentialsTextFormRoundTripsAndRejectsMalformed() {
        val creds = Credentials(bytes(1, 2), bytes(0xFF), bytes(0x41), bytes(0x42, 0x43))
        val back = Credentials.parse(creds.serialize())
        assertArrayEquals(creds.ltpk, back.ltpk)
        assertArrayEquals(creds.ltsk, back.ltsk)
        assertArrayEquals(creds.atvId, back.atvId)
        assertArrayEquals(creds.clientId, back.clientId)
        // Three parts, a non-hex part and a single part all throw.
        for (bad in listOf("0102:ff:41", "0102:ff:41:zz", "not credentials")) {
            assertThrows(IllegalArgumentException::class.java) { Credentials.parse(bad) }
        }
    }
}
