package com.pellavio.app.data.network.ws

import com.pellavio.app.data.network.FallbackInterceptor
import com.pellavio.app.data.network.TorMode
import com.pellavio.app.data.network.TorProxyManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FallbackInterceptorTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val tor = TorProxyManager(app)
    private val torOn = TorMode.entries.first { it != TorMode.OFF }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun defaultHostFailsOverToHomeServerThenStaysThere_orGoesToOnionInTorMode() {
        val interceptor = FallbackInterceptor(tor)
        // The placeholder backend is unreachable here: its lookup fails like a missing network.
        var primaryLookups = 0
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .proxySelector(tor.proxySelector)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    if (hostname == "chat.example") { primaryLookups++; throw UnknownHostException(hostname) }
                    return Dns.SYSTEM.lookup(hostname)
                }
            })
            .build()
        fun get(path: String) = client.newCall(Request.Builder().url("https://chat.example$path").build()).execute().use { it.code }

        assertThrows(UnknownHostException::class.java) { get("/api/me") }
        repeat(3) { server.enqueue(MockResponse().setResponseCode(200)) }
        interceptor.setHomeServerUrl(server.url("/").toString())
        assertEquals(200, get("/api/me?x=1"))
        assertEquals(200, get("/api/chats"))
        assertEquals(listOf("/api/me?x=1", "/api/chats"), listOf(server.takeRequest().path, server.takeRequest().path))
        // One failed lookup before each of the first two calls; the second call went straight to the home server.
        assertEquals(2, primaryLookups)

        // Tor mode with an .onion address takes precedence over the home server (here both are local).
        interceptor.setHomeServerUrl("http://127.0.0.1:1")
        tor.configure("${server.hostName}:${server.port}", torOn)
        assertEquals(200, get("/api/onion"))
        assertEquals("/api/onion", server.takeRequest().path)
    }

    @Test
    fun torModeRoutesThroughLocalSocksProxyAndAsksTorAppToStart() {
        val direct = listOf(Proxy.NO_PROXY)
        assertEquals(direct, tor.proxySelector.select(URI("https://chat.example/")))

        tor.configure("", torOn)
        tor.configure("abc.onion", torOn)
        val socks = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 9050))
        assertEquals(listOf(socks), tor.proxySelector.select(URI("https://chat.example/")))
        assertEquals("http://abc.onion/", tor.onionBaseUrl().toString())
        // Loopback stays direct; Tor cannot reach this device's own servers.
        assertEquals(direct, tor.proxySelector.select(URI("http://127.0.0.1:8080/")))
        // Only the switch from off to on asks the Tor app to start.
        assertEquals(1, shadowOf(app).broadcastIntents.size)

        tor.configure("abc.onion", TorMode.OFF)
        assertEquals(direct, tor.proxySelector.select(URI("https://chat.example/")))
        assertEquals(null, tor.onionBaseUrl())
    }
}
