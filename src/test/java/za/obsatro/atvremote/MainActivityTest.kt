/*
 * Runs MainActivity under Robolectric against a StandInAppleTv on loopback, acting as the user
 * would. It feeds a discovered service through the shadow NsdManager, taps the list row, types the
 * PIN into the dialog and taps a control. Network work runs on the activity's worker thread and
 * reports back through the main looper, so each step waits with until rather than idling once. A
 * second launch then checks that the stored pairing is reused.
 */
package za.obsatro.atvremote

import android.app.AlertDialog
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start as a user uses it: discover the stand-in TV, tap it, type its PIN, press a button. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so results posted
     * from the worker run; at the deadline, check throws IllegalStateException "timed out".
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun discoveredTvIsPairedByPinAndReceivesAButton(): Unit = StandInAppleTv().use { tv ->
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = "Living Room"
            serviceType = "_companion-link._tcp"
            port = tv.port
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            setAttribute("rpMd", "AppleTV6,2")
            setAttribute("rpMRtID", "A1B2C3")
        }
        nsd.getDiscoveryListeners("_companion-link._tcp")!!.single().onServiceFound(service)
        // Registration of the resolve listener is awaited rather than assumed right after
        // onServiceFound.
        until { !nsd.getResolveListeners(service).isNullOrEmpty() }
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)
        val list = activity.findViewById<ListView>(R.id.tvs)!!
        until { list.adapter.count == 1 }

        shadowOf(list).performItemClick(0)
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(tv.pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val status = activity.findViewById<TextView>(R.id.status)!!
        until { status.text.toString() == "Connected to Living Room" }

        // Child index SELECT.ordinal works because onCreate adds the HID buttons first, in enum
        // order.
        activity.findViewById<GridLayout>(R.id.controls)!!.getChildAt(HidButton.SELECT.ordinal).performClick()
        until { "_hidC 6 up" in tv.received }
        // In the TV's log, the up comes directly after the down.
        assertEquals("_hidC 6 down", tv.received[tv.received.indexOf("_hidC 6 up") - 1])
        // A fresh TvStore reads the same saved state, showing that the pairing and last id were
        // kept under the discovered id "A1B2C3".
        val store = TvStore(activity)
        assertEquals("A1B2C3", store.lastTvId)
        assertTrue(store.isPaired("A1B2C3"))
        controller.pause().stop().destroy()

        // Launched again, the app reconnects to the last, paired TV without asking for a PIN.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        val againStatus = again.get().findViewById<TextView>(R.id.status)!!
        until { againStatus.text.toString() == "Connected to Living Room" }
        // Two session starts mean the second launch opened another link from stored credentials,
        // with no PIN dialog in between.
        assertEquals(2, tv.received.count { it == "_sessionStart" })
        again.pause().stop().destroy()
    }
}
