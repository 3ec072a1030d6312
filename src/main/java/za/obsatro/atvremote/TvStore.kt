package za.obsatro.atvremote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID

/**
 * Persists the phone's HAP identity and, per paired TV, its credentials and
 * connection details in the app's private SharedPreferences.
 */
class TvStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("atvremote", Context.MODE_PRIVATE)

    init {
        // Remove the old single-TV keys if present.
        if (prefs.contains("credentials")) {
            // Only the presence of "credentials" triggers this; ip and device_name alone are kept.
            prefs.edit().remove("credentials").remove("ip").remove("device_name").apply()
        }
    }

    /** Stable phone identity, generated once and reused across pairings. */
    val identity: ClientIdentity
        get() = ClientIdentity(
            stable("client_id") { UUID.randomUUID().toString() },
            phoneName(),
            stable("rp_id") { Hex.encode(HapCrypto.randomBytes(6)) },
            stable("device_id") {
                val bytes = HapCrypto.randomBytes(6)
                // Clearing bit 0 and setting bit 1 gives a unicast, locally administered address,
                // e.g. 0x37 → 0x36.
                bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte() // locally administered MAC
                bytes.joinToString(":") { "%02X".format(it) }
            },
        )

    /**
     * Created on first read and stored, so later reads return the saved value.
     */
    private fun stable(key: String, create: () -> String): String =
        prefs.getString(key, null) ?: create().also {
            prefs.edit().putString(key, it).apply()
        }

    private fun phoneName(): String =
        try {
            // A missing, blank or failing lookup falls back to Build.MODEL. The name is read on
            // every access and never stored.
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } ?: Build.MODEL

    /** Identifier of the last-used TV. */
    var lastTvId: String?
        get() = prefs.getString("last_tv", null)
        set(value) = prefs.edit().putString("last_tv", value).apply()

    // Per-TV pairings.

    private val pairedIds: Set<String>
        get() = prefs.getStringSet("paired_ids", emptySet()) ?: emptySet()

    /**
     * Stored credentials that fail to parse count as not paired.
     */
    fun credentials(id: String): Credentials? =
        prefs.getString("tv.$id.creds", null)
            ?.let { runCatching { Credentials.parse(it) }.getOrNull() }

    fun isPaired(id: String): Boolean = credentials(id) != null

    fun save(tv: AppleTv, credentials: Credentials) {
        // A new set is built because the set returned by getStringSet must not be modified.
        prefs.edit()
            .putString("tv.${tv.id}.creds", credentials.serialize())
            .putStringSet("paired_ids", pairedIds + tv.id)
            .apply()
        // apply() updates the in-memory map at once, so remember already sees tv.id as paired.
        remember(tv)
    }

    /** Save discovered details for a paired TV. */
    fun remember(tv: AppleTv) {
        // Details of unpaired TVs are never written.
        if (tv.id !in pairedIds) return
        prefs.edit()
            .putString("tv.${tv.id}.name", tv.name)
            .putString("tv.${tv.id}.host", tv.host)
            .putInt("tv.${tv.id}.port", tv.port)
            .putString("tv.${tv.id}.model", tv.model)
            .apply()
    }

    fun forget(id: String) {
        prefs.edit()
            .remove("tv.$id.creds")
            .remove("tv.$id.name")
            .remove("tv.$id.host")
            .remove("tv.$id.port")
            .remove("tv.$id.model")
            .putStringSet("paired_ids", pairedIds - id)
            .apply()
        if (lastTvId == id) prefs.edit().remove("last_tv").apply()
    }

    /** TVs we have a pairing for, built from stored details. */
    fun pairedTvs(): List<AppleTv> = pairedIds.mapNotNull { id ->
        val host = prefs.getString("tv.$id.host", null) ?: return@mapNotNull null
        AppleTv(
            id = id,
            name = prefs.getString("tv.$id.name", null) ?: "Apple TV",
            host = host,
            port = prefs.getInt("tv.$id.port", CompanionClient.DEFAULT_PORT),
            model = prefs.getString("tv.$id.model", null),
        )
    }

    /**
     * A TV reached by IP is stored under a synthetic `ip:` id. Once discovery
     * finds the real TV at that host, move its paired credentials to the
     * discovered id.
     */
    fun adoptManualEntry(discovered: AppleTv) {
        // An existing pairing under the discovered id wins, and the manual entry is left as is.
        if (isPaired(discovered.id)) return
        val manualId = "ip:" + discovered.host
        val creds = credentials(manualId) ?: return
        // forget clears last_tv if it pointed at the manual id, so the next lines re-point it to
        // the discovered TV.
        forget(manualId)
        save(discovered, creds)
        if (lastTvId == null) lastTvId = discovered.id
    }
}
