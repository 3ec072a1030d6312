/*
 * Checks TvStore against the SharedPreferences file "atvremote" under Robolectric. It confirms
 * that the keys credentials, ip and device_name are cleared, that a pairing and the last TV id
 * carry over into a new store, and that a pairing made by address moves to the TV that discovery
 * reports.
 */
package za.obsatro.atvremote

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("atvremote", Context.MODE_PRIVATE)
    private val credentials = Credentials(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), byteArrayOf(4))
    private val livingRoom = AppleTv("A1B2C3", "Living Room", "127.0.0.1", 49160, "AppleTV6,2")

    @Test fun pairingIsSavedReadBackAndForgotten() {
        prefs.edit().putString("credentials", "old").putString("ip", "127.0.0.1").putString("device_name", "old").apply()
        val store = TvStore(app)
        // Creating a store removes these three keys.
        assertFalse(prefs.contains("credentials") || prefs.contains("ip") || prefs.contains("device_name"))
        // Two stores give equal identities, so the client identity is kept rather than made anew
        // for each store.
        assertEquals(store.identity, TvStore(app).identity)

        store.save(livingRoom, credentials)
        store.lastTvId = livingRoom.id
        assertArrayEquals(credentials.atvId, TvStore(app).credentials(livingRoom.id)!!.atvId)
        assertEquals(listOf(livingRoom), store.pairedTvs())

        // Overwriting the stored text with something parse rejects makes isPaired false rather
        // than throwing.
        prefs.edit().putString("tv.${livingRoom.id}.creds", "not credentials").apply()
        assertFalse(store.isPaired(livingRoom.id))

        store.forget(livingRoom.id)
        assertEquals(emptyList<AppleTv>(), store.pairedTvs())
        // Forgetting the last-used TV also clears lastTvId.
        assertNull(store.lastTvId)
    }

    @Test fun manualEntryMovesToTheDiscoveredTv() {
        val store = TvStore(app)
        val manual = AppleTv("ip:127.0.0.1", "127.0.0.1", "127.0.0.1", CompanionClient.DEFAULT_PORT, null)
        store.save(manual, credentials)
        store.lastTvId = manual.id

        // Adopting moves the credentials and lastTvId from the "ip:" entry to the discovered TV's
        // id and leaves no manual entry behind.
        store.adoptManualEntry(livingRoom)
        assertNull(store.credentials(manual.id))
        assertArrayEquals(credentials.ltpk, store.credentials(livingRoom.id)!!.ltpk)
        assertEquals(livingRoom.id, store.lastTvId)
        assertEquals(listOf(livingRoom), store.pairedTvs())
    }
}
