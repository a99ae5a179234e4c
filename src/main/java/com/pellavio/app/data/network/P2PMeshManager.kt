/*
 * Announces the device in the local network through Android NSD (DNS-SD) under a random node name,
 * finds other devices with the same service type, and keeps their service names in a concurrent
 * set. start opens a server socket on a port the system picks, then starts a daemon thread that
 * answers each connection with the node name, and only then registers the service and starts
 * discovery. stop, and any exception during start, go through release, which undoes these steps
 * and empties the peer set. start and stop are synchronized on the instance, and the isActive flag
 * makes a second start or stop return early.
 */
package com.pellavio.app.data.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * P2P-Mesh für den dezentralen Modus: Das Gerät meldet sich per DNS-SD (NSD) im lokalen Netz an
 * und sucht andere Geräte mit demselben Dienst. Der angemeldete Port gehört einem Server-Socket,
 * der jedem verbindenden Peer die eigene Knotenkennung schickt.
 */
@Singleton
class P2PMeshManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Set to true only as the last step of a start that did not throw, so a failed start leaves it
     * false.
     */
    private val _isActive = MutableStateFlow(false)
    /** true zwischen erfolgreichem [start] und [stop]. */
    val isActive: StateFlow<Boolean> = _isActive

    // Service names of the peers currently seen in the local network.
    private val peers = ConcurrentHashMap.newKeySet<String>()
    /**
     * For example "mesh-" followed by the first 8 characters of a random UUID. It stays fixed for
     * the life of this singleton, and discovery compares against it to skip the device's own
     * registration.
     */
    private val nodeName = "mesh-" + UUID.randomUUID().toString().take(8)
    /**
     * These three fields are written in start and cleared in release; the listeners are kept so
     * that release can unregister the same objects it handed to NSD.
     */
    private var serverSocket: ServerSocket? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    @Synchronized
    fun start() {
        if (_isActive.value) return
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (nsd == null) {
            Timber.tag(TAG).w("NSD nicht verfügbar – P2P-Mesh bleibt aus")
            return
        }
        try {
            // Port 0 lets the system pick a free port, and the registration below advertises that
            // localPort.
            val socket = ServerSocket(0)
            serverSocket = socket
            // Daemon thread, blocked in accept until release closes the socket.
            thread(name = "p2p-mesh-accept", isDaemon = true) { acceptLoop(socket) }
            val registration = registrationListener()
            val discovery = discoveryListener()
            nsd.registerService(
                NsdServiceInfo().apply {
                    serviceName = nodeName
                    serviceType = SERVICE_TYPE
                    port = socket.localPort
                },
                NsdManager.PROTOCOL_DNS_SD,
                registration
            )
            // Each listener is stored only after its NSD call returned, so if registerService
            // throws, release does not try to unregister a listener that was never registered.
            registrationListener = registration
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
            discoveryListener = discovery
            _isActive.value = true
            Timber.tag(TAG).i("P2P-Mesh gestartet als $nodeName (Port ${socket.localPort})")
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "P2P-Mesh konnte nicht starten")
            // Closes the socket, which ends the accept thread, and clears any listener that was
            // already set; isActive stays false.
            release(nsd)
        }
    }

    @Synchronized
    fun stop() {
        if (!_isActive.value) return
        // If NSD is unavailable here, release skips unregistering but still closes the socket and
        // clears the peer set.
        release(context.getSystemService(Context.NSD_SERVICE) as? NsdManager)
        _isActive.value = false
        Timber.tag(TAG).i("P2P-Mesh gestoppt")
    }

    private fun release(nsd: NsdManager?) {
        // NSD errors are swallowed so cleanup continues; the fields are cleared either way.
        registrationListener?.let { l -> runCatching { nsd?.unregisterService(l) } }
        discoveryListener?.let { l -> runCatching { nsd?.stopServiceDiscovery(l) } }
        registrationListener = null
        discoveryListener = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        peers.clear()
    }

    private fun acceptLoop(socket: ServerSocket) {
        // Ends with the SocketException that close() in release causes.
        runCatching {
            // accept throws once the socket is closed, and the outer runCatching ends the loop.
            while (!socket.isClosed) {
                // Each peer gets the node name and a newline as UTF-8. use closes the connection
                // after the write, and a failed write affects only that peer.
                socket.accept().use { peer -> runCatching { peer.getOutputStream().write("$nodeName\n".toByteArray()) } }
            }
        }
    }

    private fun registrationListener() = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) {
            Timber.tag(TAG).d("Im lokalen Netz angemeldet: ${info.serviceName}")
        }

        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
            Timber.tag(TAG).w("Anmeldung im lokalen Netz fehlgeschlagen: $errorCode")
        }

        override fun onServiceUnregistered(info: NsdServiceInfo) {}
        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
    }

    private fun discoveryListener() = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            // The own registration is found as well.
            if (info.serviceName == nodeName) return
            // add returns false for a name already in the set, so repeated reports are logged
            // once; the size counts other devices only.
            if (peers.add(info.serviceName)) Timber.tag(TAG).d("Peer gefunden: ${info.serviceName} (${peers.size} im Netz)")
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            // Logs only names that were actually tracked.
            if (peers.remove(info.serviceName)) Timber.tag(TAG).d("Peer verloren: ${info.serviceName}")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Timber.tag(TAG).w("Peer-Suche fehlgeschlagen: $errorCode")
        }

        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    private companion object {
        const val TAG = "LETHE_P2P"
        /**
         * Registration and discovery both use this type, so only devices running the same mesh
         * find each other.
         */
        const val SERVICE_TYPE = "_p2pmesh._tcp."
    }
}
