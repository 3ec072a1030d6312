/*
 * Holds the long-term keys and identifiers of one pairing, and turns them into a line of hex parts
 * joined by ':' that parse reads back into the same four arrays.
 */
package za.obsatro.atvremote

/**
 * Long-term pairing material for one Apple TV: the TV's Ed25519 public key ([ltpk]), this
 * client's Ed25519 private key ([ltsk]), and both sides' pairing identifiers.
 */
class Credentials(
    val ltpk: ByteArray,
    val ltsk: ByteArray,
    val atvId: ByteArray,
    val clientId: ByteArray,
) {
    /** Text form: the four values in hex, joined by ':'. */
    fun serialize(): String = listOf(ltpk, ltsk, atvId, clientId).joinToString(":") { Hex.encode(it) }

    companion object {
        /** Reads [serialize]'s form back; anything else throws. */
        fun parse(text: String): Credentials {
            val parts = text.split(":")
            require(parts.size == 4) { "credentials need 4 parts, got ${parts.size}" }
            // Hex never contains ':', so each part is one value. A non-hex part such as "zz" makes
            // Hex.decode throw IllegalArgumentException, as CodecTest expects.
            val (ltpk, ltsk, atvId, clientId) = parts.map { Hex.decode(it) }
            return Credentials(ltpk, ltsk, atvId, clientId)
        }
    }
}
