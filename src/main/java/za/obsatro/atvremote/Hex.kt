/*
 * Converts between byte arrays and hex strings: decode trims surrounding whitespace and reads two
 * digits per byte, while encode writes two lowercase digits per byte.
 */
package za.obsatro.atvremote

/** Hex codec over [ByteArray]. */
object Hex {
    fun decode(s: String): ByteArray {
        val clean = s.trim()
        require(clean.length % 2 == 0) { "odd hex length" }
        return ByteArray(clean.length / 2) {
            clean.substring(2 * it, 2 * it + 2).toInt(16).toByte()
        }
    }

    fun encode(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
