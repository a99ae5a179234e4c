package com.pellavio.app.data.network

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import timber.log.Timber

/**
 * Tor-Modus: Solange er nicht [TorMode.OFF] ist, laufen die Verbindungen der Clients, die
 * [proxySelector] nutzen, über den lokalen SOCKS-Proxy 127.0.0.1:9050, und der
 * [FallbackInterceptor] schickt Backend-Anfragen an die .onion-Adresse.
 */
@Singleton
class TorProxyManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    @Volatile
    private var mode: TorMode = TorMode.OFF

    @Volatile
    private var onionUrl: HttpUrl? = null

    val isEnabled: Boolean
        get() = mode != TorMode.OFF

    /**
     * Übernimmt Modus und .onion-Adresse aus den Einstellungen. Beim Einschalten wird die
     * Tor-App gebeten zu starten, damit der lokale Proxy bereitsteht.
     */
    fun configure(onionAddress: String, mode: TorMode) {
        val wasEnabled = isEnabled
        // A bare "xyz.onion" means plain http: the onion service itself encrypts the route.
        onionUrl = onionAddress.trim().takeIf { it.isNotEmpty() }?.let { parseServerUrl(it, defaultScheme = "http") }
        this.mode = mode
        if (isEnabled != wasEnabled) Timber.tag(TAG).i("Tor-Modus: $mode")
        if (isEnabled && !wasEnabled) requestTorStart()
    }

    /** Basisadresse des .onion-Dienstes, nur im Tor-Modus und wenn eine gültige Adresse gesetzt ist. */
    fun onionBaseUrl(): HttpUrl? = if (isEnabled) onionUrl else null

    /** Der Proxy für eine Verbindung zu [host]: Tor-SOCKS im Tor-Modus, sonst direkt. */
    fun proxyFor(host: String?): Proxy =
        // Tor cannot reach this device's own loopback, so local servers are always direct.
        if (isEnabled && !isLoopback(host)) TOR_PROXY else Proxy.NO_PROXY

    /** Für `OkHttpClient.Builder.proxySelector`: wertet den Modus bei jeder Verbindung neu aus. */
    val proxySelector: ProxySelector = object : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> = listOf(proxyFor(uri?.host))

        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
            Timber.tag(TAG).w("Verbindung über $sa zu ${uri?.host} fehlgeschlagen: ${ioe?.message}")
        }
    }

    private fun requestTorStart() {
        try {
            context.sendBroadcast(
                Intent(ACTION_START_TOR)
                    .setPackage(TOR_APP_PACKAGE)
                    .putExtra(EXTRA_PACKAGE_NAME, context.packageName)
            )
        } catch (e: Exception) {
            Timber.tag(TAG).w("Start-Anfrage an die Tor-App fehlgeschlagen: ${e.message}")
        }
    }

    private fun isLoopback(host: String?): Boolean =
        host == "localhost" || host == "::1" || host == "[::1]" || host?.startsWith("127.") == true

    private companion object {
        const val TAG = "LETHE_TOR"
        val TOR_PROXY = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))
        const val TOR_APP_PACKAGE = "org.torproject.android"
        const val ACTION_START_TOR = "org.torproject.android.intent.action.START"
        const val EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"
    }
}
