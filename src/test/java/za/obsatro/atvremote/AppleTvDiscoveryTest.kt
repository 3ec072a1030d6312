/*
 * Drives AppleTvDiscovery through Robolectric's shadow NsdManager. The tests call the registered
 * discovery and resolve listeners directly, then idle the main looper so posted callbacks run.
 * They check that services resolve one at a time, that TXT attributes decide which services are
 * kept and how they are named, that a lost service drops out with a fresh report, and that an
 * already-active resolve is retried.
 */
package za.obsatro.atvremote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppleTvDiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    private val reports = mutableListOf<List<AppleTv>>()
    private val discovery = AppleTvDiscovery(app) { reports += it }

    private fun service(name: String, vararg txt: Pair<String, String>) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_companion-link._tcp"
        port = 49160
        hostAddresses = listOf(InetAddress.getByName("::1"), InetAddress.getByName("127.0.0.1"))
        txt.forEach { (key, value) -> setAttribute(key, value) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun found(vararg services: NsdServiceInfo) {
        services.forEach { nsd.getDiscoveryListeners("_companion-link._tcp")!!.single().onServiceFound(it) }
        idle()
    }

    private fun resolved(service: NsdServiceInfo) {
        // last() takes the newest resolve listener, which after a retry is the re-registered one.
        nsd.getResolveListeners(service)!!.last().onServiceResolved(service)
        idle()
    }

    @Test fun appleTvsAreResolvedOneAtATimeAndLostOnesDropOut() {
        discovery.start()
        val livingRoom = service("Living Room", "rpMd" to "AppleTV6,2", "rpMRtID" to "A1B2C3")
        val bedroom = service("Bedroom", "rpFl" to "0x4000")
        found(livingRoom, bedroom)
        // While Living Room is being resolved, Bedroom has no resolve listener yet.
        assertTrue(nsd.getResolveListeners(bedroom).isNullOrEmpty())
        resolved(livingRoom)
        resolved(bedroom)
        // rpMRtID becomes the id and rpMd the model. Bedroom has neither, so its service name is
        // its id and its model is null.
        val livingRoomTv = AppleTv("A1B2C3", "Living Room", "127.0.0.1", 49160, "AppleTV6,2")
        assertEquals(listOf(livingRoomTv, AppleTv("Bedroom", "Bedroom", "127.0.0.1", 49160, null)), discovery.devices)

        nsd.getDiscoveryListeners("_companion-link._tcp")!!.single().onServiceLost(bedroom)
        idle()
        assertEquals(listOf(livingRoomTv), discovery.devices)
        // The last report carries the list as it stands after the loss.
        assertEquals(discovery.devices, reports.last())
    }

    @Test fun servicesThatAreNoPairableAppleTvAreLeftOut() {
        discovery.start()
        val mac = service("Mac", "rpMd" to "MacBookPro18,1", "rpFl" to "0x20000")
        val disabled = service("Locked", "rpFl" to "0x4004")
        found(mac, disabled)
        resolved(mac)
        resolved(disabled)
        assertEquals(emptyList<AppleTv>(), discovery.devices)
        // No report at all is made when nothing is kept.
        assertEquals(emptyList<List<AppleTv>>(), reports)
    }

    @Test fun alreadyActiveResolveIsRetried() {
        discovery.start()
        val tv = service("Den", "rpMd" to "AppleTV14,1")
        found(tv)
        nsd.getResolveListeners(tv)!!.last().onResolveFailed(tv, NsdManager.FAILURE_ALREADY_ACTIVE)
        idle()
        // The retry is only required to happen within 300 ms of the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        resolved(tv)
        assertEquals(listOf("Den"), discovery.devices.map { it.name })
    }
}
