package com.pellavio.app.data.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Eine Dienstadresse, die der eigene Server nennt. Solange keine genannt ist, gehen die Anfragen
 * an die Standardadresse des Dienstes.
 */
open class ServiceHost : Interceptor {
    @Volatile
    private var base: HttpUrl? = null

    /** null, leer oder ungültig: zurück zur Standardadresse. */
    fun set(url: String?) {
        base = url?.takeIf { it.isNotBlank() }?.let { parseServerUrl(it) }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val b = base ?: return chain.proceed(request)
        // The service's paths (v1/…, v2/…) are kept below the named address's own path.
        val url = request.url.newBuilder().scheme(b.scheme).host(b.host).port(b.port)
            .encodedPath(b.encodedPath.trimEnd('/') + request.url.encodedPath).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}

/** Die GIPHY-Adresse, die der eigene Server zusammen mit dem API-Schlüssel nennt (`base_url` von `giphy/key`). */
object GiphyHost : ServiceHost()
