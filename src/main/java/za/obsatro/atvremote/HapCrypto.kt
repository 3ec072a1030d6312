package za.obsatro.atvremote

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Crypto primitives for the HAP handshake and encrypted transport.
 * Ed25519/X25519 and ChaCha20-Poly1305 come from BouncyCastle; HKDF is built on the
 * JDK's HMAC.
 */
object HapCrypto {

    /**
     * One generator shared by every caller of randomBytes.
     */
    private val random = SecureRandom()

    fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)

    /**
     * A fresh MessageDigest each call, so no instance is shared between threads.
     */
    fun sha512(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(data)

    /** HMAC-SHA-512, the PRF HKDF sits on. */
    fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        // SecretKeySpec rejects an empty key; use a 64-byte zero block instead.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(64) else key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    /**
     * HKDF-SHA-512 (RFC 5869) with a single 32-byte output block.
     */
    fun hkdf(salt: String, info: String, ikm: ByteArray): ByteArray {
        // Extract step: the salt string's bytes are the HMAC key and the input key material is the
        // message.
        val prk = hmacSha512(salt.toByteArray(), ikm)
        // Expand step for one block only: T(1) = HMAC(PRK, info || 0x01). One SHA-512 block gives
        // 64 bytes, enough for the 32 returned.
        val okm = hmacSha512(prk, info.toByteArray() + byteArrayOf(0x01))
        return okm.copyOfRange(0, 32)
    }

    /** ChaCha20-Poly1305 seal (`true`) / open (`false`) with a 96-bit nonce. */
    fun chacha(
        key: ByteArray,
        nonce12: ByteArray,
        input: ByteArray,
        encrypt: Boolean,
        aad: ByteArray? = null
    ): ByteArray {
        val cipher = ChaCha20Poly1305()
        // A 128-bit tag. Sealing appends 16 bytes to the ciphertext; opening strips them and
        // throws if the tag or the AAD does not match.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce12, aad))
        var out = ByteArray(cipher.getOutputSize(input.size))
        var len = cipher.processBytes(input, 0, input.size, out, 0)
        // doFinal writes the tag on seal, or checks it on open, so len counts the tag bytes.
        len += cipher.doFinal(out, len)
        // getOutputSize can overstate the result, so the buffer is trimmed to the bytes actually
        // written.
        if (len != out.size) out = out.copyOf(len)
        return out
    }

    /** 4 zero bytes followed by the 8-byte ASCII nonce. */
    fun textNonce(s: String): ByteArray {
        // The combined nonce must be 12 bytes, so the string must give exactly 8.
        require(s.toByteArray().size == 8) { "nonce must be 8 bytes" }
        return ByteArray(4) + s.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Companion encrypted-frame nonce: the 8-byte little-endian counter at bytes 0..7,
     * followed by 4 zero bytes.
     */
    fun companionNonce(counter: Long): ByteArray {
        val out = ByteArray(12)
        // Example: counter 1 gives 01 00 00 00 00 00 00 00 00 00 00 00. Bytes 8..11 stay zero.
        for (i in 0 until 8) out[i] = (counter shr (8 * i)).toByte()
        return out
    }

    /**
     * private32 is the 32-byte seed, and the public key is derived from it on every call.
     */
    fun ed25519PublicKey(private32: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(private32, 0).generatePublicKey().encoded

    fun ed25519Sign(private32: ByteArray, data: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(private32, 0))
            update(data, 0, data.size)
            generateSignature()
        }

    /**
     * A bad signature gives false rather than an exception.
     */
    fun ed25519Verify(public32: ByteArray, data: ByteArray, signature: ByteArray): Boolean =
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(public32, 0))
            update(data, 0, data.size)
            verifySignature(signature)
        }

    fun x25519PublicKey(private32: ByteArray): ByteArray =
        X25519PrivateKeyParameters(private32, 0).generatePublicKey().encoded

    /** X25519 ECDH → raw 32-byte shared secret. */
    fun x25519(private32: ByteArray, public32: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(private32, 0))
        // agreementSize is 32 for X25519.
        val secret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(public32, 0), secret, 0)
        return secret
    }
}
