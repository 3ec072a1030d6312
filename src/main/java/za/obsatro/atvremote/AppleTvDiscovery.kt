/*
 * Browses the local network over DNS-SD for the companion-link service and keeps a map, keyed by
 * service name, of resolved Apple TVs, reporting each change through onChange. start holds a
 * multicast lock and registers a discovery listener, and stop undoes both. NSD callbacks change
 * state only through posts to the main looper. Found services are queued and resolved one at a
 * time, then filtered by their TXT record before they enter the map.
 */
package za.obsatro.atvremote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

class AppleTvDiscovery(context: Context, private val onChange: (List<AppleTv>) -> Unit) {

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var multicastLock: WifiManager.MulticastLock? = null
    private val main = Handler(Looper.getMainLooper())

    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private val found = LinkedHashMap<String, AppleTv>()
    private var listener: NsdManager.DiscoveryListener? = null

    /**
     * A snapshot in insertion order. Replacing an existing key keeps its position.
     */
    val devices: List<AppleTv> get() = found.values.toList()

    fun start() {
        // A non-null listener means discovery is running or starting, so repeated calls do
        // nothing.
        if (listener != null) return
        // A lock still held from a start that failed is taken again, not replaced.
        multicastLock = (multicastLock ?: wifi.createMulticastLock("atvremote-mdns")).apply {
            // Without reference counting, one release frees the lock however often acquire ran.
            setReferenceCounted(false)
            try { acquire() } catch (_: Exception) {}
        }
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // The identity check stops a late failure from clearing a newer listener. Clearing
                // it lets start run again.
                main.post { if (listener === this) listener = null }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post { enqueueResolve(info) }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                main.post {
                    // onChange fires only when an entry was actually removed.
                    if (found.remove(info.serviceName) != null) onChange(devices)
                }
            }
        }
        listener = l
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (_: Exception) {
            // Clearing the listener lets a later start retry. The lock stays held.
            listener = null
        }
    }

    fun stop() {
        listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        listener = null
        resolveQueue.clear()
        // stop empties the map without calling onChange. restart is what reports the empty list.
        found.clear()
        runCatching { multicastLock?.release() }
        multicastLock = null
    }

    fun restart() {
        stop()
        found.clear()
        onChange(devices)
        start()
    }

    // Resolves are serialised through a queue; ALREADY_ACTIVE (code 3) failures are
    // retried after a short delay.
    private fun enqueueResolve(info: NsdServiceInfo) {
        // Duplicates are checked only against pending entries, so a service being resolved can be
        // queued again.
        if (resolveQueue.none { it.serviceName == info.serviceName }) resolveQueue.addLast(info)
        resolveNext()
    }

    private fun resolveNext() {
        // Only one resolve is in flight at a time, and the queue stops draining once discovery has
        // stopped.
        if (resolving || listener == null) return
        val service = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        nsd.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                main.post {
                    resolving = false
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        // The original service is queued again. Any other error drops it.
                        main.postDelayed({ enqueueResolve(service) }, 300)
                    }
                    resolveNext()
                }
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                main.post {
                    resolving = false
                    val tv = toAppleTv(info)
                    // Data-class equality means an unchanged re-resolve does not trigger onChange.
                    if (tv != null && found[info.serviceName] != tv) {
                        found[info.serviceName] = tv
                        onChange(devices)
                    }
                    resolveNext()
                }
            }
        })
    }

    private fun toAppleTv(info: NsdServiceInfo): AppleTv? {
        val txt = info.attributes.mapValues { (_, v) -> v?.let { String(it, Charsets.UTF_8) } }
        val model = txt["rpMd"]
        // The value is parsed as hex with an optional 0x prefix. For example, "0x4000" gives
        // 0x4000, which has the PIN bit and not the disabled bit, so it passes. A missing or
        // unparseable value gives 0, which fails.
        val flags = txt["rpFl"]?.removePrefix("0x")?.toLongOrNull(16) ?: 0L
        // A model starting with AppleTV is accepted whatever the flags are.
        val isAppleTv = model?.startsWith("AppleTV") == true ||
            (flags and PIN_PAIRING_SUPPORTED != 0L && flags and PAIRING_DISABLED == 0L)
        if (!isAppleTv) return null

        // A service with no address is dropped.
        val host = pickAddress(info) ?: return null
        val id = txt["rpMRtID"] ?: info.serviceName
        // A port of zero or less falls back to the default port.
        return AppleTv(
            id = id,
            name = info.serviceName,
            host = host,
            port = if (info.port > 0) info.port else CompanionClient.DEFAULT_PORT,
            model = model,
        )
    }

    private fun pickAddress(info: NsdServiceInfo): String? {
        // API 34 and later lists every address. Older versions give a single host.
        val addrs = if (Build.VERSION.SDK_INT >= 34) info.hostAddresses
        else listOfNotNull(@Suppress("DEPRECATION") info.host)
        // IPv4 is preferred, otherwise the first address is used. An empty list gives null.
        return (addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull())?.hostAddress
    }

    companion object {
        private const val SERVICE_TYPE = "_companion-link._tcp"
        // rpFl flag bits used to recognise pairable Apple TVs.
        private const val PIN_PAIRING_SUPPORTED = 0x4000L
        private const val PAIRING_DISABLED = 0x4L
    }
}
