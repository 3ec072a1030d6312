/*
 * Drives the remote from one screen. Discovery results and stored pairings fill the TV list, a tap
 * connects, and the grid of buttons sends commands through the open CompanionClient. Every network
 * call goes through work onto a single worker thread, so connecting, pairing and commands run one
 * after another in the order asked, and UI changes are posted back with runOnUiThread. The field
 * client is read and written only on the UI thread and names the link the controls use. A TV
 * without stored credentials is first paired by PIN in a dialog, then opened.
 */
package za.obsatro.atvremote

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The app's start: lists the Apple TVs that discovery finds and the paired ones, pairs by PIN, connects,
 * and sends the remote's buttons and media commands. Network work runs on one worker thread.
 */
class MainActivity : Activity() {
    private lateinit var store: TvStore
    private lateinit var discovery: AppleTvDiscovery
    private lateinit var status: TextView
    private lateinit var attention: TextView
    private lateinit var tvList: ArrayAdapter<String>
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Indexes match the list rows, so item clicks look up tvs[position]; only showTvs writes it.
     */
    private var tvs: List<AppleTv> = emptyList()
    private var client: CompanionClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = TvStore(this)
        status = findViewById<TextView>(R.id.status)!!
        attention = findViewById<TextView>(R.id.attention)!!
        // Each discovered TV first takes over any pairing made by typed address and is then
        // stored, so such a pairing shows as paired once discovery finds the TV.
        discovery = AppleTvDiscovery(this) { found ->
            found.forEach { store.adoptManualEntry(it); store.remember(it) }
            showTvs(found)
        }
        tvList = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.tvs)!!.apply {
            adapter = tvList
            setOnItemClickListener { _, _, position, _ -> connect(tvs[position]) }
            // Returning true consumes the long press so it does not also count as a click.
            setOnItemLongClickListener { _, _, position, _ -> forget(tvs[position]); true }
        }
        val address = findViewById<EditText>(R.id.address)!!
        findViewById<Button>(R.id.connect)!!.setOnClickListener {
            val host = address.text.toString().trim()
            // A typed address becomes a TV whose id is "ip:" plus the host, with the host as its
            // name and the default port; host "den" gives id "ip:den".
            if (host.isNotEmpty()) connect(AppleTv("ip:$host", host, host, CompanionClient.DEFAULT_PORT, null))
        }
        findViewById<Button>(R.id.refresh)!!.setOnClickListener { discovery.restart() }
        val controls = findViewById<GridLayout>(R.id.controls)!!
        // HID buttons are added before media commands, so a child's index equals its HidButton
        // ordinal, which MainActivityTest relies on.
        HidButton.values().forEach { button -> controls.addView(control(button.name) { press(button) }) }
        MediaCommand.values().forEach { command ->
            controls.addView(control(command.name) {
                // SKIP_BY alone takes an argument, so it becomes a skip by SKIP_SECONDS instead of
                // a plain media command.
                if (command == MediaCommand.SKIP_BY) skip(SKIP_SECONDS) else mediaCommand(command)
            })
        }
        status.setText(R.string.status_idle)
        showTvs(emptyList())
        // Reconnects at launch only when the last-used id still has a stored pairing; otherwise
        // the app waits for a tap.
        store.lastTvId?.let { id -> store.pairedTvs().firstOrNull { it.id == id } }?.let(::connect)
    }

    override fun onResume() {
        super.onResume()
        discovery.start()
    }

    override fun onPause() {
        discovery.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one before the link is closed.
        worker.shutdownNow()
        client?.close()
        discovery.stop()
        super.onDestroy()
    }

    private fun showTvs(found: List<AppleTv>) {
        // Discovered TVs come first, then stored pairings discovery has not found, each id once;
        // found [A] with paired [A, B] gives [A, B].
        tvs = found + store.pairedTvs().filter { paired -> found.none { it.id == paired.id } }
        tvList.clear()
        tvList.addAll(tvs.map { getString(if (store.isPaired(it.id)) R.string.tv_paired else R.string.tv, it.name, it.host) })
    }

    private fun control(label: String, action: CompanionClient.() -> Unit) = Button(this).apply {
        text = label.replace('_', ' ')
        setOnClickListener {
            // With no open link a press only resets the status to idle. Otherwise the current
            // client is captured now, so a later reconnect does not redirect a press already
            // queued.
            val c = client ?: return@setOnClickListener status.setText(R.string.status_idle)
            work { c.action() }
        }
    }

    /** Runs [task] on the worker; a failure is shown, never swallowed. */
    private fun work(task: () -> Unit) = worker.execute {
        // Only Exception is caught, and the message is posted to the UI thread because views may
        // be touched only there.
        try { task() } catch (e: Exception) { runOnUiThread { showError(e) } }
    }

    private fun showError(e: Exception) {
        status.text = getString(R.string.status_error, e.message ?: e.toString())
    }

    private fun connect(tv: AppleTv) {
        // The id is remembered before anything can fail, so the next launch retries this TV even
        // if pairing or connecting fails now.
        store.lastTvId = tv.id
        client?.close()
        // Clearing client makes the controls show idle until open sets the new link.
        client = null
        status.text = getString(R.string.status_connecting, tv.name)
        val credentials = store.credentials(tv.id)
        work {
            if (credentials != null) return@work open(tv, credentials)
            val pairing = CompanionClient(tv.host, tv.port)
            try {
                pairing.connect()
                val state = pairing.startPairing()
                // The pairing socket stays open while the dialog waits; askPin's buttons close it.
                runOnUiThread { askPin(tv, pairing, state) }
            } catch (e: Exception) {
                // Closed here only on failure, then rethrown so work shows the error.
                pairing.close()
                throw e
            }
        }
    }

    private fun askPin(tv: AppleTv, pairing: CompanionClient, state: CompanionClient.PairingState) {
        val pin = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pin_title, tv.name))
            .setView(pin)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val entered = pin.text.toString()
                work {
                    // Because finishPairing runs inside use, the pairing socket closes whether the
                    // PIN is accepted or an AuthException reaches work. Only after success are the
                    // credentials saved and a fresh link opened with them.
                    val credentials = pairing.use { it.finishPairing(state, entered, store.identity) }
                    store.save(tv, credentials)
                    open(tv, credentials)
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                pairing.close()
                status.setText(R.string.status_idle)
            }
            .show()
    }

    /** On the worker: opens the link to a paired [tv] and shows its attention state. */
    private fun open(tv: AppleTv, credentials: Credentials) {
        val c = CompanionClient(tv.host, tv.port)
        // Events and disconnects are ignored unless c is still the current client, so reports from
        // a link that connect has already replaced do not overwrite the status.
        c.onEvent = { name, _ ->
            runOnUiThread { if (client === c) status.text = getString(R.string.status_event, tv.name, name) }
        }
        c.onDisconnected = {
            runOnUiThread {
                if (client === c) {
                    client = null
                    status.text = getString(R.string.status_disconnected, tv.name)
                }
            }
        }
        // If open throws, client is never set and work shows the error.
        c.open(credentials, store.identity)
        runOnUiThread {
            client = c
            status.text = getString(R.string.status_connected, tv.name)
            // Redrawing the list marks a TV that was just paired as paired.
            showTvs(discovery.devices)
        }
        val state = c.fetchAttentionState()
        runOnUiThread { attention.text = getString(R.string.attention, state?.toString() ?: "-") }
    }

    private fun forget(tv: AppleTv) {
        // Only the stored pairing is removed. The list is rebuilt from current discovery results,
        // so a TV still visible stays listed without the paired mark.
        store.forget(tv.id)
        status.text = getString(R.string.status_forgot, tv.name)
        showTvs(discovery.devices)
    }

    private companion object {
        const val SKIP_SECONDS = 10.0
    }
}
