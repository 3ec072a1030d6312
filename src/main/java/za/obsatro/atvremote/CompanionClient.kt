package za.obsatro.atvremote

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Session-level Companion protocol over an established connection: pair-verify to
 * obtain encrypted transport, then the `_systemInfo` / `_touchStart` / `_sessionStart`
 * handshake, then OPACK requests and HID events.
 *
 * Concurrency model: one reader thread decodes frames, routes replies to waiting
 * request callers by their `_x` transaction id, and dispatches async events.
 */
class CompanionClient(val host: String, val port: Int = DEFAULT_PORT) : Closeable {

    private var socket: Socket? = null
    private var output: OutputStream? = null
    private val writeLock = Any()
    @Volatile var isConnected = false
        private set
    @Volatile var onDisconnected: ((Exception?) -> Unit)? = null
    @Volatile private var closedByUs = false
    /** Invoked on the reader thread for each async server event (identifier, content). Keep fast. */
    @Volatile var onEvent: ((String, Map<*, *>) -> Unit)? = null
    @Volatile var log: ((String) -> Unit)? = null

    // Crypto state after pair-verify.
    private var outCounter = 0L
    private var inCounter = 0L
    @Volatile private var outKey: ByteArray? = null
    @Volatile private var inKey: ByteArray? = null

    /**
     * The random start in 0..65535 varies ids across sessions. Requests and events share this
     * counter.
     */
    private val xid = AtomicLong(Random.nextLong(0, 0x10000))
    private val waiters = ConcurrentHashMap<Any, LinkedBlockingQueue<Map<*, *>>>()

    fun connect(timeoutMs: Int = 5000) {
        val s = Socket()
        s.tcpNoDelay = true
        s.keepAlive = true
        s.connect(InetSocketAddress(host, port), timeoutMs)
        socket = s
        output = s.getOutputStream()
        isConnected = true
        // Started only after output and isConnected are set. As a daemon thread it does not keep
        // the process alive.
        Thread({ readLoop(s) }, "companion-reader").apply { isDaemon = true; start() }
    }

    override fun close() {
        // Set before closing the socket so the reader's finally block, woken by the close, skips
        // onDisconnected.
        closedByUs = true
        isConnected = false
        try { socket?.close() } catch (_: Exception) {}
    }

    private fun readLoop(s: Socket) {
        var fatal: Exception? = null
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream()))
            while (true) {
                val header = ByteArray(4)
                input.readFully(header)
                // Header is one type byte plus a 24-bit big-endian length, so frames top out at
                // 0xFFFFFF bytes. For example, bytes 08 00 01 20 give type 8 and length 288.
                val len = ((header[1].toInt() and 0xFF) shl 16) or
                          ((header[2].toInt() and 0xFF) shl 8) or
                          (header[3].toInt() and 0xFF)
                val payload = ByteArray(len)
                input.readFully(payload)
                val key = inKey
                // Once keyed, the length includes the 16-byte tag and the header is the associated
                // data. Empty frames are never decrypted and do not advance inCounter, matching
                // the rule in sendFrame.
                val plain = if (key != null && len > 0) {
                    HapCrypto.chacha(key, HapCrypto.companionNonce(inCounter++), payload, false, header)
                } else payload
                val type = header[0].toInt() and 0xFF
                log?.invoke("<< frame type=$type len=$len")
                try {
                    handleFrame(type, plain)
                } catch (e: Exception) {
                    // A single malformed/unexpected frame must not tear down the session.
                    log?.invoke("ignored bad frame type=$type: $e")
                }
            }
        } catch (e: Exception) {
            fatal = e
        } finally {
            // Normal on close, otherwise the link died. Either way, unblock any
            // caller waiting for a reply so it doesn't hang until its timeout.
            log?.invoke("connection ended: ${fatal ?: "closed locally"}")
            isConnected = false
            try { s.close() } catch (_: Exception) {}
            // Each queue holds one entry, so offer never blocks. If a real reply already sits in
            // the queue, the caller gets that reply instead of the close marker.
            waiters.values.forEach { it.offer(CLOSED) }
            // Tell the owner to drop this (now-dead) client so commands stop going
            // out into a void and the user sees the connection matches reality.
            if (!closedByUs) onDisconnected?.invoke(fatal)
        }
    }

    private fun handleFrame(type: Int, data: ByteArray) {
        // Frame types 7, 8 and 9 reach the OPACK branch below. Anything outside 3..9, and any
        // empty payload, is ignored.
        if (type !in PS_START..P_OPACK || data.isEmpty()) return
        val msg = Opack.unpack(data) as? Map<*, *> ?: return
        when (type) {
            // Pair-setup and pair-verify replies route to the auth waiter by frame type.
            PS_START, PS_NEXT, PV_START, PV_NEXT -> {
                // The key is built from the received frame type. exchangeAuth waits under "auth4"
                // or "auth6", because replies come back as PS_NEXT or PV_NEXT.
                waiters.remove("auth$type")?.offer(msg)
            }
            else -> when (msg["_t"]) {
                // Removing the waiter means a second response with the same _x finds nobody and is
                // dropped. The lookup matches only if the decoded _x equals the Long used as the
                // key.
                TYPE_RESPONSE -> msg["_x"]?.let { waiters.remove(it)?.offer(msg) }   // wake this transaction's caller
                TYPE_EVENT -> {
                    val ident = msg["_i"] as? String ?: return
                    // Listener exceptions are discarded here, so they never show up as a bad frame
                    // in the log.
                    try { onEvent?.invoke(ident, msg["_c"] as? Map<*, *> ?: emptyMap<Any, Any>()) } catch (_: Exception) {}
                }
            }
        }
    }

    private fun sendFrame(type: Int, payload: ByteArray) {
        // output is read outside the lock. Calling before connect throws instead of writing.
        val out = output ?: throw IOException("not connected")
        synchronized(writeLock) {
            val key = outKey
            val encrypt = key != null && payload.isNotEmpty()
            // The 16 extra bytes are the cipher tag. For example, a 100-byte payload goes out as
            // length 116, header 08 00 00 74.
            val len = payload.size + if (encrypt) 16 else 0
            val header = byteArrayOf(type.toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte())
            val body = if (encrypt) {
                HapCrypto.chacha(key!!, HapCrypto.companionNonce(outCounter++), payload, true, header)
            } else {
                payload
            }
            log?.invoke(">> frame type=$type len=$len")
            out.write(header + body)
            out.flush()
        }
    }

    /** Send an OPACK frame and wait for the matching response keyed by [waitKey]. */
    private fun exchange(type: Int, message: Map<String, Any?>, waitKey: Any, timeoutMs: Long = TIMEOUT_MS): Map<*, *> {
        // Capacity one: a waiter expects exactly one reply or the close marker.
        val q = LinkedBlockingQueue<Map<*, *>>(1)
        // Registered before sending, so a reply that arrives before poll starts still finds its
        // queue.
        waiters[waitKey] = q
        return try {
            sendFrame(type, Opack.pack(message))
            val reply = q.poll(timeoutMs, TimeUnit.MILLISECONDS)
                ?: throw IOException("Apple TV did not answer")
            if (reply === CLOSED) throw IOException("connection closed by Apple TV")
            (reply["_em"] as? String)?.let { throw IOException("Apple TV error: $it") }
            reply
        } finally {
            // The two-argument remove only drops the entry if it still maps to this queue. It
            // leaves alone a newer waiter that reuses the same auth key.
            waiters.remove(waitKey, q)
        }
    }

    /** Auth replies are awaited under a key made from the expected reply frame type. */
    private fun exchangeAuth(type: Int, message: Map<String, Any?>, timeoutMs: Long = TIMEOUT_MS): Map<Int, ByteArray> {
        // Both pair-setup steps are answered with PS_NEXT frames, and both pair-verify steps with
        // PV_NEXT frames.
        val replyType = when (type) { PS_START, PS_NEXT -> PS_NEXT; else -> PV_NEXT }
        val reply = exchange(type, message, "auth$replyType", timeoutMs)
        val tlv = Tlv.read(reply["_pd"] as? ByteArray ?: throw IOException("no pairing data in reply"))
        tlv[Tlv.ERROR]?.let { err ->
            val code = err.firstOrNull()?.toInt() ?: 0
            throw when (code) {
                2 -> AuthException("Wrong PIN, or the Apple TV rejected this remote")
                3 -> {
                    // BACK_OFF carries little-endian seconds to wait after too many tries.
                    val wait = tlv[Tlv.BACK_OFF]?.foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (i * 8)) }
                    AuthException("Too many attempts - wait ${wait ?: "a few"} seconds and try again")
                }
                4 -> AuthException("The Apple TV has too many paired remotes")
                5 -> AuthException("Too many failed attempts - restart the Apple TV and try again")
                6 -> AuthException("The Apple TV is not accepting new remotes right now")
                7 -> AuthException("The Apple TV is busy pairing with another device")
                else -> AuthException("Pairing error $code")
            }
        }
        return tlv
    }

    // -------------------------------------------------------------------------
    // OPACK requests (encrypted once pair-verify completes)
    // -------------------------------------------------------------------------

    private fun nextXid(): Long = xid.getAndIncrement()

    /** Send a request and block for its response, matched by transaction id. */
    fun request(identifier: String, content: Map<String, Any?>, timeoutMs: Long = TIMEOUT_MS): Map<*, *> {
        val x = nextXid()
        return exchange(E_OPACK, linkedMapOf<String, Any?>(
            "_i" to identifier, "_t" to TYPE_REQUEST, "_c" to content, "_x" to x,
        ), x, timeoutMs)
    }

    /** Fire-and-forget async event. */
    fun event(identifier: String, content: Map<String, Any?>) {
        // Events carry an _x from the shared counter, but no waiter is registered, so any reply is
        // dropped.
        sendFrame(E_OPACK, Opack.pack(linkedMapOf<String, Any?>(
            "_i" to identifier, "_t" to TYPE_EVENT, "_c" to content, "_x" to nextXid(),
        )))
    }

    // -------------------------------------------------------------------------
    // Pairing (manual / PIN) flow
    // -------------------------------------------------------------------------

    class PairingState internal constructor(internal val srp: SrpClient, internal val salt: ByteArray, internal val serverPublic: ByteArray)

    /** Step 1: start pair-setup and return the SRP challenge material. */
    fun startPairing(): PairingState {
        val m2 = exchangeAuth(PS_START, linkedMapOf<String, Any?>(
            "_pd" to Tlv.tlv(Tlv.METHOD to byteArrayOf(0), Tlv.SEQ_NO to byteArrayOf(1)),
            "_pwTy" to 1,
        ))
        val salt = m2[Tlv.SALT] ?: throw IOException("pairing M2 missing salt")
        val serverPub = m2[Tlv.PUBLIC_KEY] ?: throw IOException("pairing M2 missing public key")
        return PairingState(SrpClient(), salt, serverPub)
    }

    /** Steps 2-6: derive from the on-screen [pin] and exchange proofs, returning fresh credentials. */
    fun finishPairing(state: PairingState, pin: String, identity: ClientIdentity): Credentials {
        // Must run before M3, which sends the client public key and proof produced here.
        val proofs = state.srp.process(pin, state.salt, state.serverPublic)

        // M3 -> M4
        exchangeAuth(PS_NEXT, linkedMapOf<String, Any?>(
            "_pd" to Tlv.tlv(
                Tlv.SEQ_NO to byteArrayOf(3),
                Tlv.PUBLIC_KEY to state.srp.clientPublicBytes(),
                Tlv.PROOF to proofs.proof,
            ),
            "_pwTy" to 1,
        ))

        // M5: encrypt our identity under keys derived from the SRP session key.
        val clientId = identity.pairingId.toByteArray(Charsets.UTF_8)
        // A fresh long-term key pair is made on every pairing. It exists only in the returned
        // Credentials, so the caller must store them to verify later.
        val clientLtsk = HapCrypto.randomBytes(32)
        val clientLtpk = HapCrypto.ed25519PublicKey(clientLtsk)
        val signKey = HapCrypto.hkdf("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", proofs.key)
        val sessionKey = HapCrypto.hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", proofs.key)
        // Signed over signKey, then clientId, then the public key. The byte order is part of the
        // check.
        val signature = HapCrypto.ed25519Sign(clientLtsk, signKey + clientId + clientLtpk)
        val m5plain = Tlv.tlv(
            Tlv.IDENTIFIER to clientId,
            Tlv.PUBLIC_KEY to clientLtpk,
            Tlv.SIGNATURE to signature,
            Tlv.NAME to Opack.pack(linkedMapOf<String, Any?>("name" to identity.name)),
        )
        val m5enc = HapCrypto.chacha(sessionKey, HapCrypto.textNonce("PS-Msg05"), m5plain, true)

        // M5 -> M6
        val m6 = exchangeAuth(PS_NEXT, linkedMapOf<String, Any?>(
            "_pd" to Tlv.tlv(Tlv.SEQ_NO to byteArrayOf(5), Tlv.ENCRYPTED_DATA to m5enc),
            "_pwTy" to 1,
        ))
        val m6dec = Tlv.read(HapCrypto.chacha(
            sessionKey, HapCrypto.textNonce("PS-Msg06"),
            m6[Tlv.ENCRYPTED_DATA] ?: throw IOException("pairing M6 missing encrypted data"), false))
        val atvId = m6dec[Tlv.IDENTIFIER] ?: throw IOException("pairing M6 missing identifier")
        val atvLtpk = m6dec[Tlv.PUBLIC_KEY] ?: throw IOException("pairing M6 missing public key")
        return Credentials(atvLtpk, clientLtsk, atvId, clientId)
    }

    /** Pair-verify handshake with stored [credentials]; enables the encrypted transport. */
    fun verify(credentials: Credentials) {
        val verifySk = HapCrypto.randomBytes(32)
        val verifyPk = HapCrypto.x25519PublicKey(verifySk)

        // M1 -> M2
        val m2 = exchangeAuth(PV_START, linkedMapOf<String, Any?>(
            "_pd" to Tlv.tlv(Tlv.SEQ_NO to byteArrayOf(1), Tlv.PUBLIC_KEY to verifyPk),
            "_auTy" to 4,
        ))
        val atvPk = m2[Tlv.PUBLIC_KEY] ?: throw IOException("pair-verify missing public key")
        val encrypted = m2[Tlv.ENCRYPTED_DATA] ?: throw IOException("pair-verify missing encrypted data")
        val shared = HapCrypto.x25519(verifySk, atvPk)
        val sessionKey = HapCrypto.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", shared)
        val inner = Tlv.read(HapCrypto.chacha(
            sessionKey, HapCrypto.textNonce("PV-Msg02"), encrypted, false))
        val atvId = inner[Tlv.IDENTIFIER] ?: throw IOException("pair-verify missing identifier")
        val atvSig = inner[Tlv.SIGNATURE] ?: throw IOException("pair-verify missing signature")
        // Ensure the responder is the Apple TV we paired with before trusting the channel.
        if (!atvId.contentEquals(credentials.atvId) ||
            !HapCrypto.ed25519Verify(credentials.ltpk, atvPk + atvId + verifyPk, atvSig)) {
            throw AuthException("This is not the Apple TV we paired with")
        }

        // M3 -> M4
        val clientSig = HapCrypto.ed25519Sign(credentials.ltsk, verifyPk + credentials.clientId + atvPk)
        val m3plain = Tlv.tlv(
            Tlv.IDENTIFIER to credentials.clientId,
            Tlv.SIGNATURE to clientSig,
        )
        val m3enc = HapCrypto.chacha(sessionKey, HapCrypto.textNonce("PV-Msg03"), m3plain, true)
        exchangeAuth(PV_NEXT, linkedMapOf<String, Any?>(
            "_pd" to Tlv.tlv(Tlv.SEQ_NO to byteArrayOf(3), Tlv.ENCRYPTED_DATA to m3enc),
        ))

        // Arm the encrypted transport: the server key decrypts incoming frames,
        // the client key encrypts outgoing ones.
        synchronized(writeLock) {
            // Done under writeLock so no outgoing frame is built between the counter reset and the
            // key swap. Every frame before this point, including M4, travels in plaintext.
            outCounter = 0; inCounter = 0
            inKey = HapCrypto.hkdf("", "ServerEncrypt-main", shared)
            outKey = HapCrypto.hkdf("", "ClientEncrypt-main", shared)
        }
    }

    /** Establish the media-remote session after [verify]. */
    fun startSession(credentials: Credentials, identity: ClientIdentity) {
        request("_systemInfo", linkedMapOf<String, Any?>(
            "_bf" to 0, "_cf" to 0x200, "_clFl" to 0x80, "_i" to identity.rpId,
            "_idsID" to credentials.clientId, "_pubID" to identity.deviceId, "_sf" to 0x100,
            "_sv" to "170.18", "model" to "iPhone10,6", "name" to identity.name,
        ))
        request("_touchStart", linkedMapOf<String, Any?>("_height" to 1000.0, "_tFl" to 0, "_width" to 1000.0))
        request("_sessionStart", linkedMapOf<String, Any?>(
            "_srvT" to "com.apple.tvremoteservices", "_sid" to Random.nextLong(0, 0xFFFFFFFFL),
        ))
        // Optional; tolerate failure.
        try {
            request("TVRCSessionStart", linkedMapOf<String, Any?>("ProtocolVersionKey" to "1.2"))
        } catch (_: IOException) { }
    }

    /** Connect + verify + start session: a ready-to-use live link from stored credentials. */
    fun open(credentials: Credentials, identity: ClientIdentity) {
        // If verify or the session setup fails, close sets closedByUs, so onDisconnected is not
        // fired and the caller gets the original exception.
        connect()
        try {
            verify(credentials)
            startSession(credentials, identity)
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    // -------------------------------------------------------------------------
    // Remote control actions
    // -------------------------------------------------------------------------

    fun buttonDown(button: HidButton) {
        request("_hidC", linkedMapOf<String, Any?>("_hBtS" to 1, "_hidC" to button.code))
    }

    fun buttonUp(button: HidButton) {
        request("_hidC", linkedMapOf<String, Any?>("_hBtS" to 2, "_hidC" to button.code))
    }

    /**
     * Two round trips. If the down request throws, the up request is never sent.
     */
    fun press(button: HidButton) { buttonDown(button); buttonUp(button) }

    fun mediaCommand(command: MediaCommand, args: Map<String, Any?> = emptyMap()) {
        val content = linkedMapOf<String, Any?>("_mcc" to command.code)
        // Args are merged after _mcc, so an args entry named "_mcc" replaces the command code.
        content.putAll(args)
        request("_mcc", content)
    }

    // Convenience transport helpers built on the _mcc codes.
    fun skip(seconds: Double) = mediaCommand(MediaCommand.SKIP_BY, mapOf("_skpS" to seconds))

    /** Returns the device's screen-attention state. */
    fun fetchAttentionState(): Int? {
        val reply = request("FetchAttentionState", emptyMap())
        // Only a Long state is returned. A missing _c, a missing state or any other value type
        // yields null.
        return ((reply["_c"] as? Map<*, *>)?.get("state") as? Long)?.toInt()
    }

    companion object {
        const val DEFAULT_PORT = 49153
        private const val TIMEOUT_MS = 5000L
        private const val E_OPACK = 8
        private const val U_OPACK = 7
        private const val P_OPACK = 9
        private const val PS_START = 3
        private const val PS_NEXT = 4
        private const val PV_START = 5
        private const val PV_NEXT = 6
        private const val TYPE_EVENT = 1L
        private const val TYPE_REQUEST = 2L
        private const val TYPE_RESPONSE = 3L
        /**
         * A sentinel matched by identity (===) in exchange, so an empty map sent by the server can
         * never be mistaken for a closed link.
         */
        private val CLOSED = LinkedHashMap<Any, Any>()
    }
}
