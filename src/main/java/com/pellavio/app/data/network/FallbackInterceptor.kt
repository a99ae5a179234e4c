package com.pellavio.app.data.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * Ausweichen für Anfragen an das Standard-Backend ([DEFAULT_BASE_URL]):
 * - im Tor-Modus mit .onion-Adresse gehen sie an den .onion-Dienst;
 * - sonst, wenn ein Home-Server gesetzt ist und der primäre Server nicht erreichbar ist, an den
 *   Home-Server – danach [PRIMARY_RETRY_MS] lang direkt, bevor der primäre Server wieder
 *   versucht wird.
 * Umgeschrieben werden Schema, Host und Port; Pfad und Query bleiben.
 */
@Singleton
class FallbackInterceptor @Inject constructor(
    private val torProxyManager: TorProxyManager,
) : Interceptor {
    @Volatile
    private var homeServer: HttpUrl? = null

    /** Ob [url] auf den Home-Server zeigt (Host und Port). */
    fun isHomeServer(url: HttpUrl): Boolean = homeServer?.let { it.host == url.host && it.port == url.port } == true

    // Until this time (ms) the primary server counts as unreachable.
    @Volatile
    private var primaryDownUntil = 0L

    /** null, leer oder ungültig: kein Home-Server, Anfragen bleiben beim Standard-Backend. */
    fun setHomeServerUrl(url: String?) {
        val parsed = url?.trim()?.takeIf { it.isNotEmpty() }?.let { parseServerUrl(it) }
        if (parsed == null && !url.isNullOrBlank()) Timber.tag(TAG).w("Ungültige Home-Server-URL: $url")
        homeServer = parsed
        primaryDownUntil = 0L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.host != DEFAULT_HOST) return chain.proceed(request)
        torProxyManager.onionBaseUrl()?.let { return chain.proceed(request.redirectedTo(it)) }
        val home = homeServer ?: return chain.proceed(request)
        if (System.currentTimeMillis() < primaryDownUntil) return chain.proceed(request.redirectedTo(home))
        return try {
            chain.proceed(request)
        } catch (e: IOException) {
            if (chain.call().isCanceled() || !isUnreachable(e, request.method)) throw e
            Timber.tag(TAG).w("Primärer Server nicht erreichbar (${e.message}) – weiche auf ${home.host} aus")
            primaryDownUntil = System.currentTimeMillis() + PRIMARY_RETRY_MS
            chain.proceed(request.redirectedTo(home))
        }
    }

    // Failures before a connection stood never reached the server, so any request may be repeated;
    // other failures only for methods that change nothing on the server.
    private fun isUnreachable(e: IOException, method: String): Boolean =
        e is UnknownHostException || e is ConnectException || e is NoRouteToHostException ||
            method == "GET" || method == "HEAD"

    private fun Request.redirectedTo(base: HttpUrl): Request =
        newBuilder()
            .url(url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
            .build()

    companion object {
        private const val TAG = "LETHE_FALLBACK"

        /** Basisadresse des Standard-Backends (Platzhalter). */
        const val DEFAULT_BASE_URL = "https://chat.example/"
        private val DEFAULT_HOST = DEFAULT_BASE_URL.toHttpUrl().host

        /** So lange geht nach einem Ausfall alles direkt an den Home-Server. */
        const val PRIMARY_RETRY_MS = 60_000L
    }
}

/**
 * Liest eine vom Nutzer eingegebene Server-Adresse; fehlt das Schema, gilt [defaultScheme].
 * ws/wss werden wie http/https behandelt. null bei ungültiger Adresse.
 */
internal fun parseServerUrl(raw: String, defaultScheme: String = "https"): HttpUrl? {
    val trimmed = raw.trim()
    val withScheme = when {
        trimmed.startsWith("wss://", ignoreCase = true) -> "https://" + trimmed.substring(6)
        trimmed.startsWith("ws://", ignoreCase = true) -> "http://" + trimmed.substring(5)
        "://" in trimmed -> trimmed
        else -> "$defaultScheme://$trimmed"
    }
    return withScheme.toHttpUrlOrNull()
}
