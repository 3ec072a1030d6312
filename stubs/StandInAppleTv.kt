/*
 * A plain stand-in for an Apple TV, which is a device and is not rebuilt here. It speaks the TV's side of
 * what CompanionClient speaks, over real TCP on 127.0.0.1: frames, pair-setup by the PIN it shows (the
 * server side of SRP), pair-verify, then encrypted OPACK requests, answers and events. It keeps a log of
 * what it received. Compiled with the tests only.
 */
package za.obsatro.atvremote

import java.io.Closeable
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class StandInAppleTv : Closeable {
    /** The PIN the TV shows while pairing. */
    val pin = "%04d".format(SecureRandom().nextInt(10000))
    val id: ByteArray = UUID.randomUUID().toString().toByteArray()
    private val ltsk = HapCrypto.randomBytes(32)
    private val ltpk = HapCrypto.ed25519PublicKey(ltsk)
    /** Paired clients: pairing id to long-term public key. */
    private val clients = ConcurrentHashMap<String, ByteArray>()
    private val server = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** What the TV received, in order: "_hidC <code> down|up", "_mcc <code> <args>", or the request's name. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Stays at 2 until a test sets it, whereas a real TV reports its own state.
     */
    @Volatile var attentionState = 2L
    /** A request by this name makes the TV drop the link instead of answering. */
    @Volatile var dropOnRequest: String? = null
    @Volatile private var link: Link? = null
    private val eventXid = AtomicLong()

    init {
        // The PIN is printed to the test output instead of being shown on a screen.
        println("Apple TV stand-in on 127.0.0.1:$port shows PIN $pin")
        thread(isDaemon = true, name = "stand-in-accept") {
            while (true) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                val l = Link(socket)
                link = l
                thread(isDaemon = true, name = "stand-in-link") { l.run() }
            }
        }
    }

    fun sendEvent(identifier: String, content: Map<String, Any?>) = checkNotNull(link) { "no link" }.send(
        E_OPACK, linkedMapOf("_i" to identifier, "_t" to 1, "_c" to content, "_x" to eventXid.getAndIncrement()))

    fun dropLink() { link?.socket?.close() }

    override fun close() { server.close(); dropLink() }

    private inner class Link(val socket: Socket) {
        private val output = socket.getOutputStream()
        private var inKey: ByteArray? = null
        private var outKey: ByteArray? = null
        private var inCounter = 0L
        private var outCounter = 0L
        // Pair-setup state.
        private var salt = ByteArray(0)
        private var verifier = BigInteger.ZERO
        private var serverPrivate = BigInteger.ZERO
        private var serverPublic = ByteArray(0)
        private var srpKey = ByteArray(0)
        // Pair-verify state.
        private var verifySk = ByteArray(0)
        private var verifyPk = ByteArray(0)
        private var clientVerifyPk = ByteArray(0)
        private var shared = ByteArray(0)

        fun run() {
            try {
                val input = DataInputStream(socket.getInputStream())
                while (true) {
                    val header = ByteArray(4)
                    input.readFully(header)
                    val len = ((header[1].toInt() and 0xFF) shl 16) or ((header[2].toInt() and 0xFF) shl 8) or
                        (header[3].toInt() and 0xFF)
                    val payload = ByteArray(len)
                    input.readFully(payload)
                    val key = inKey
                    val plain = if (key != null && len > 0) {
                        HapCrypto.chacha(key, HapCrypto.companionNonce(inCounter++), payload, false, header)
                    } else payload
                    val msg = Opack.unpack(plain) as Map<*, *>
                    when (header[0].toInt()) {
                        PS_START, PS_NEXT -> pairSetup(Tlv.read(msg["_pd"] as ByteArray))
                        PV_START, PV_NEXT -> pairVerify(Tlv.read(msg["_pd"] as ByteArray))
                        E_OPACK -> request(msg)
                    }
                }
            } catch (_: Exception) {
            } finally {
                socket.close()
            }
        }

        fun send(type: Int, message: Map<String, Any?>) = synchronized(this) {
            val payload = Opack.pack(message)
            val key = outKey
            val len = payload.size + if (key != null) 16 else 0
            val header = byteArrayOf(type.toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte())
            val body = if (key != null) {
                HapCrypto.chacha(key, HapCrypto.companionNonce(outCounter++), payload, true, header)
            } else payload
            output.write(header + body)
            output.flush()
        }

        private fun reply(type: Int, vararg tlv: Pair<Int, ByteArray>) = send(type, mapOf("_pd" to Tlv.tlv(*tlv)))

        private fun refuse(type: Int, state: Int) = reply(type, Tlv.SEQ_NO to byteArrayOf(state.toByte()), Tlv.ERROR to byteArrayOf(2))

        private fun pairSetup(tlv: Map<Int, ByteArray>) {
            when (tlv[Tlv.SEQ_NO]?.first()?.toInt()) {
                1 -> {
                    salt = HapCrypto.randomBytes(16)
                    val x = BigInteger(1, HapCrypto.sha512(salt + HapCrypto.sha512("$USER:$pin".toByteArray())))
                    verifier = G.modPow(x, N)
                    serverPrivate = BigInteger(1, HapCrypto.randomBytes(32))
                    serverPublic = unsigned(K.multiply(verifier).add(G.modPow(serverPrivate, N)).mod(N))
                    reply(PS_NEXT, Tlv.SEQ_NO to byteArrayOf(2), Tlv.SALT to salt, Tlv.PUBLIC_KEY to serverPublic)
                }
                3 -> {
                    val clientPublic = tlv.getValue(Tlv.PUBLIC_KEY)
                    val a = BigInteger(1, clientPublic)
                    val u = BigInteger(1, HapCrypto.sha512(padded(a) + padded(BigInteger(1, serverPublic))))
                    val s = a.multiply(verifier.modPow(u, N)).modPow(serverPrivate, N)
                    srpKey = HapCrypto.sha512(unsigned(s))
                    val groupHash = unsigned(BigInteger(1, HapCrypto.sha512(unsigned(N))).xor(BigInteger(1, HapCrypto.sha512(unsigned(G)))))
                    val userHash = unsigned(BigInteger(1, HapCrypto.sha512(USER.toByteArray())))
                    val expected = HapCrypto.sha512(groupHash + userHash + salt + clientPublic + serverPublic + srpKey)
                    val proof = tlv.getValue(Tlv.PROOF)
                    if (!proof.contentEquals(expected)) return refuse(PS_NEXT, 4)
                    reply(PS_NEXT, Tlv.SEQ_NO to byteArrayOf(4), Tlv.PROOF to HapCrypto.sha512(clientPublic + proof + srpKey))
                }
                5 -> {
                    val encryptKey = HapCrypto.hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", srpKey)
                    val inner = Tlv.read(HapCrypto.chacha(encryptKey, HapCrypto.textNonce("PS-Msg05"),
                        tlv.getValue(Tlv.ENCRYPTED_DATA), false))
                    val clientId = inner.getValue(Tlv.IDENTIFIER)
                    val clientLtpk = inner.getValue(Tlv.PUBLIC_KEY)
                    val signed = HapCrypto.hkdf("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", srpKey)
                    if (!HapCrypto.ed25519Verify(clientLtpk, signed + clientId + clientLtpk, inner.getValue(Tlv.SIGNATURE))) {
                        return refuse(PS_NEXT, 6)
                    }
                    clients[String(clientId)] = clientLtpk
                    val own = HapCrypto.hkdf("Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info", srpKey)
                    val m6 = Tlv.tlv(Tlv.IDENTIFIER to id, Tlv.PUBLIC_KEY to ltpk,
                        Tlv.SIGNATURE to HapCrypto.ed25519Sign(ltsk, own + id + ltpk))
                    reply(PS_NEXT, Tlv.SEQ_NO to byteArrayOf(6),
                        Tlv.ENCRYPTED_DATA to HapCrypto.chacha(encryptKey, HapCrypto.textNonce("PS-Msg06"), m6, true))
                }
            }
        }

        private fun pairVerify(tlv: Map<Int, ByteArray>) {
            val sessionKey = { HapCrypto.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", shared) }
            when (tlv[Tlv.SEQ_NO]?.first()?.toInt()) {
                1 -> {
                    clientVerifyPk = tlv.getValue(Tlv.PUBLIC_KEY)
                    verifySk = HapCrypto.randomBytes(32)
                    verifyPk = HapCrypto.x25519PublicKey(verifySk)
                    shared = HapCrypto.x25519(verifySk, clientVerifyPk)
                    val inner = Tlv.tlv(Tlv.IDENTIFIER to id,
                        Tlv.SIGNATURE to HapCrypto.ed25519Sign(ltsk, verifyPk + id + clientVerifyPk))
                    reply(PV_NEXT, Tlv.SEQ_NO to byteArrayOf(2), Tlv.PUBLIC_KEY to verifyPk,
                        Tlv.ENCRYPTED_DATA to HapCrypto.chacha(sessionKey(), HapCrypto.textNonce("PV-Msg02"), inner, true))
                }
                3 -> {
                    val inner = Tlv.read(HapCrypto.chacha(sessionKey(), HapCrypto.textNonce("PV-Msg03"),
                        tlv.getValue(Tlv.ENCRYPTED_DATA), false))
                    val clientId = inner.getValue(Tlv.IDENTIFIER)
                    val clientLtpk = clients[String(clientId)]
                    if (clientLtpk == null ||
                        !HapCrypto.ed25519Verify(clientLtpk, clientVerifyPk + clientId + verifyPk, inner.getValue(Tlv.SIGNATURE))) {
                        return refuse(PV_NEXT, 4)
                    }
                    synchronized(this) {
                        reply(PV_NEXT, Tlv.SEQ_NO to byteArrayOf(4))
                        inKey = HapCrypto.hkdf("", "ClientEncrypt-main", shared)
                        outKey = HapCrypto.hkdf("", "ServerEncrypt-main", shared)
                        inCounter = 0; outCounter = 0
                    }
                }
            }
        }

        private fun request(msg: Map<*, *>) {
            val name = msg["_i"] as? String ?: return
            val content = msg["_c"] as? Map<*, *> ?: emptyMap<Any, Any>()
            received += when (name) {
                "_hidC" -> "_hidC ${content["_hidC"]} " + if (content["_hBtS"] == 1L) "down" else "up"
                "_mcc" -> (listOf("_mcc ${content["_mcc"]}") + (content - "_mcc").map { "${it.key}=${it.value}" }).joinToString(" ")
                else -> name
            }
            if (msg["_t"] != 2L) return
            // No real Apple TV has this switch; the request is still logged above before the
            // socket closes.
            if (name == dropOnRequest) return socket.close()
            val answer = if (name == "FetchAttentionState") mapOf("state" to attentionState) else emptyMap()
            send(E_OPACK, linkedMapOf("_i" to name, "_t" to 3, "_c" to answer, "_x" to msg["_x"]))
        }
    }

    private companion object {
        const val PS_START = 3
        const val PS_NEXT = 4
        const val PV_START = 5
        const val PV_NEXT = 6
        const val E_OPACK = 8
        const val USER = "Pair-Setup"
        /** The 3072-bit group of RFC 5054, generator 5. */
        val N = BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16)
        val G: BigInteger = BigInteger.valueOf(5)
        val K = BigInteger(1, HapCrypto.sha512(unsigned(N) + padded(G)))

        /** Big-endian bytes without a sign byte. */
        fun unsigned(v: BigInteger): ByteArray = v.toByteArray().let { if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }

        fun padded(v: BigInteger): ByteArray = unsigned(v).let { ByteArray(unsigned(N).size - it.size) + it }
    }
}
