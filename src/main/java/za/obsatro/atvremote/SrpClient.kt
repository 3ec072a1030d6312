/*
 * Computes the client side of an SRP exchange. Construction fixes a private exponent, either from
 * the given seed or from 32 random bytes, and derives the public value and the multiplier from it.
 * process then combines a PIN, a salt and the server's public value into a shared key, a proof and
 * a hash over the public value, the proof and the key. Each hash input uses either the minimal
 * bytes from bytesOf or the padded bytes from pad, and swapping one for the other changes every
 * output.
 */
package za.obsatro.atvremote

import java.math.BigInteger
import java.security.NoSuchAlgorithmException

/**
 * SRP-6a client for HAP pairing with Apple TV: 3072-bit group, generator 5,
 * SHA-512 hashing.
 */
class SrpClient @Throws(NoSuchAlgorithmException::class) constructor(privateSeed: ByteArray? = null) {

    /** Client private exponent. */
    private val clientPrivate: BigInteger
    private val clientPublic: BigInteger
    /**
     * Holds k = H(N | PAD(g)), which depends only on the group.
     */
    private val multiplier: BigInteger

    fun clientPublicBytes(): ByteArray = bytesOf(clientPublic)

    init {
        // N is hashed unpadded and G padded, so G contributes 383 zero bytes followed by 0x05.
        val k = HapCrypto.sha512(bytesOf(N) + pad(G))
        multiplier = BigInteger(1, k)
        // A supplied seed makes the exponent, and so every later output, repeatable.
        val seed = privateSeed ?: HapCrypto.randomBytes(32)
        clientPrivate = BigInteger(1, seed)
        clientPublic = G.modPow(clientPrivate, N)
    }

    data class Result(val key: ByteArray, val proof: ByteArray, val proofHash: ByteArray)

    @Throws(NoSuchAlgorithmException::class)
    fun process(pin: String, salt: ByteArray, serverPublicBytes: ByteArray): Result {
        val serverPublic = BigInteger(1, serverPublicBytes)
        /**
         * A server value that is a multiple of N is rejected, and require throws
         * IllegalArgumentException.
         */
        require(serverPublic.mod(N) != BigInteger.ZERO) { "invalid SRP server public key" }

        /**
         * The user name is fixed, so only the PIN and salt vary x.
         */
        val xHash = HapCrypto.sha512(salt + HapCrypto.sha512("Pair-Setup:$pin".toByteArray()))
        val x = BigInteger(1, xHash)
        val v = G.modPow(x, N)

        val u = BigInteger(1, HapCrypto.sha512(pad(clientPublic) + pad(serverPublic)))
        val kTerm = multiplier.multiply(v)
        /**
         * The subtraction can go negative, and mod brings the base back into [0, N).
         */
        val base = serverPublic.subtract(kTerm).mod(N)
        val exponent = u.multiply(x).add(clientPrivate)
        val s = base.modPow(exponent, N)

        val key = HapCrypto.sha512(bytesOf(s))
        val hn = BigInteger(1, HapCrypto.sha512(bytesOf(N)))
        val hg = BigInteger(1, HapCrypto.sha512(bytesOf(G)))
        val hi = BigInteger(1, HapCrypto.sha512("Pair-Setup".toByteArray()))

        /**
         * The XOR result goes through bytesOf, so a leading zero byte is dropped before hashing.
         */
        val proof = HapCrypto.sha512(
            bytesOf(hn.xor(hg)) + bytesOf(hi) + salt + bytesOf(clientPublic) + bytesOf(serverPublic) + key
        )
        val proofHash = HapCrypto.sha512(bytesOf(clientPublic) + proof + key)
        return Result(key, proof, proofHash)
    }

    companion object {
        private const val PRIME_3072 =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF"

        private val N = BigInteger(PRIME_3072, 16)
        private val G = BigInteger.valueOf(5)
        private val N_LEN = bytesOf(N).size

        private fun bytesOf(v: BigInteger): ByteArray {
            // toByteArray adds a sign byte when the top bit is set, so N comes out as 385 bytes
            // and is trimmed to 384.
            var b = v.toByteArray()
            // Strip a leading zero byte added to keep the value unsigned.
            if (b.size > 1 && b[0].toInt() == 0) b = b.copyOfRange(1, b.size)
            return b
        }

        /** PAD: left-pad the unsigned big-endian value to the length of N. */
        private fun pad(v: BigInteger): ByteArray {
            val b = bytesOf(v)
            // A fresh ByteArray is zero-filled, which gives the left padding.
            return ByteArray(N_LEN - b.size) + b
        }
    }
}
