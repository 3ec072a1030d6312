/*
 * Runs CompanionClient over real loopback TCP against StandInAppleTv, which logs each request it
 * receives, so the tests compare the TV's log with what the client was asked to send. pair runs
 * pair-setup with the PIN and returns credentials. opened runs the open step with those
 * credentials and hands back a client that the caller must close. The tests cover the full command
 * set, refusal of a wrong PIN and of another TV's credentials, events, and a link dropped by the
 * TV compared with one closed by the app.
 */
package za.obsatro.atvremote

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing, connecting and the remote's requests, through CompanionClient against the stand-in TV. */
class CompanionClientTest {
    private val identity = ClientIdentity("3f1c2a52-phone", "Test phone", "a1b2c3d4e5f6", "02:11:22:33:44:55")

    /**
     * use closes the pairing connection after finishPairing, so each test opens a separate link
     * afterwards.
     */
    private fun pair(tv: StandInAppleTv, pin: String = tv.pin): Credentials =
        CompanionClient("127.0.0.1", tv.port).use { client ->
            client.connect()
            client.finishPairing(client.startPairing(), pin, identity)
        }

    private fun opened(tv: StandInAppleTv, credentials: Credentials = pair(tv)) =
        CompanionClient("127.0.0.1", tv.port).apply { open(credentials, identity) }

    @Test fun pairedClientOpensAndSendsButtonsMediaCommandsAndFetchesAttention() = StandInAppleTv().use { tv ->
        val credentials = Credentials.parse(pair(tv).serialize())
        opened(tv, credentials).use { client ->
            HidButton.values().forEach { client.press(it) }
            client.buttonDown(HidButton.SELECT)
            client.buttonUp(HidButton.SELECT)
            MediaCommand.values().forEach { client.mediaCommand(it) }
            client.skip(-15.0)
            tv.attentionState = 3
            assertEquals(3, client.fetchAttentionState())
        }
        // Opening sends four requests before any command. Each press is a down then an up, and
        // SELECT has code 6.
        val expected = listOf("_systemInfo", "_touchStart", "_sessionStart", "TVRCSessionStart") +
            HidButton.values().flatMap { listOf("_hidC ${it.code} down", "_hidC ${it.code} up") } +
            listOf("_hidC 6 down", "_hidC 6 up") +
            MediaCommand.values().map { "_mcc ${it.code}" } +
            listOf("_mcc 7 _skpS=-15.0", "FetchAttentionState")
        assertEquals(expected, tv.received)
    }

    @Test fun wrongPinAndAnotherTvAreRefused() = StandInAppleTv().use { tv ->
        val wrongPin = ((tv.pin.toInt() + 1) % 10000).toString().padStart(4, '0')
        val wrong = assertThrows(AuthException::class.java) { pair(tv, wrongPin) }
        assertEquals("Wrong PIN, or the Apple TV rejected this remote", wrong.message)
        StandInAppleTv().use { other ->
            val refused = assertThrows(AuthException::class.java) { opened(tv, pair(other)) }
            assertEquals("This is not the Apple TV we paired with", refused.message)
        }
    }

    @Test fun eventsArriveAndADroppedLinkIsReportedAndFailsTheWaitingRequest() = StandInAppleTv().use { tv ->
        val credentials = pair(tv)
        val events = LinkedBlockingQueue<Pair<String, Map<*, *>>>()
        val dropped = CountDownLatch(1)
        opened(tv, credentials).use { client ->
            client.onEvent = { name, content -> events.add(name to content) }
            client.onDisconnected = { dropped.countDown() }
            tv.sendEvent("_iMC", mapOf("_mcF" to 1))
            // The Int 1 sent by the TV comes back as Long 1 after OPACK.
            assertEquals("_iMC" to mapOf("_mcF" to 1L), events.poll(5, TimeUnit.SECONDS))

            tv.dropOnRequest = "FetchAttentionState"
            val started = System.nanoTime()
            val failed = assertThrows(IOException::class.java) { client.fetchAttentionState() }
            assertEquals("connection closed by Apple TV", failed.message)
            // The waiting request fails from the drop itself, well under 2 seconds, not from a
            // timeout.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 2000)
            assertTrue(dropped.await(5, TimeUnit.SECONDS))
            // Once the link has dropped, further requests fail with IOException.
            assertThrows(IOException::class.java) { client.press(HidButton.MENU) }
        }

        val closedByApp = CountDownLatch(1)
        opened(tv, credentials).apply { onDisconnected = { closedByApp.countDown() } }.close()
        // Closing from the app does not call onDisconnected, so the wait runs out after 500 ms.
        assertFalse(closedByApp.await(500, TimeUnit.MILLISECONDS))
    }
}
