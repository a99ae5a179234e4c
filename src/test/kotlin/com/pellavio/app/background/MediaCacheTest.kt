/*
 * Tests MediaCache against MockWebServer. Downloads are files under MediaCache.rootDir, looked up
 * by URL and, for the ForChat calls, also by chat id. mediaFiles lists every file there, so each
 * test can check what is left on disk. A failed download leaves no file, and for encrypted media a
 * failed decryption leaves none either.
 */
package com.pellavio.app.background

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.MediaCache
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cache = MediaCache(context, OkHttpClient())

    @After
    fun tearDown() = server.shutdown()

    /**
     * walkTopDown with isFile counts files in every subdirectory, including per-chat ones.
     */
    private fun mediaFiles() = MediaCache.rootDir(context).walkTopDown().filter { it.isFile }.toList()

    @Test
    fun downloadsOncePerChatAndKeepsNothingOnFailure() = runBlocking {
        val url = server.url("/media/voice.m4a?sig=1").toString()
        server.enqueue(MockResponse().setBody("audio"))
        val first = cache.getForChat(url, "alice", "audio")!!
        val second = cache.getForChat(url, "alice", "audio")!!
        assertEquals(first, second)
        assertEquals("audio", second.readText())
        // The extension is ".m4a" although the URL ends in "?sig=1", so the query does not end up
        // in the file extension.
        assertEquals(".m4a", "." + first.extension)
        // Two calls, one request: the second getForChat is served from the file.
        assertEquals(1, server.requestCount)
        assertEquals(first.absolutePath, cache.getCachedPathForChat(url, "alice", "audio"))
        // The general cache and other chats are separate.
        assertNull(cache.getCachedPath(url, "audio"))
        assertFalse(cache.isCachedForChat(url, "bob", "audio"))

        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 gives null.
        assertNull(cache.get(server.url("/missing.jpg").toString(), "image"))
        // The failed download left nothing behind; only the audio file remains.
        assertEquals(listOf(first), mediaFiles())
    }

    @Test
    fun onlyTheDecryptedCopyIsKept() = runBlocking {
        val url = server.url("/enc").toString()
        server.enqueue(MockResponse().setBody("cipher"))
        // Two responses, because a failed decryption keeps nothing and the second call must
        // download again.
        server.enqueue(MockResponse().setBody("cipher"))

        // A decrypt function that returns null counts as failure: null result and no file, not
        // even the cipher text.
        assertNull(cache.getDecryptedForChat(url, "g1", "audio", "m4a") { null })
        assertEquals(emptyList<File>(), mediaFiles())

        val plain = cache.getDecryptedForChat(url, "g1", "audio", "m4a") { it.reversedArray() }!!
        // The file holds what the decrypt function returned: the body "cipher" reversed.
        assertArrayEquals("rehpic".toByteArray(), plain.readBytes())
        assertEquals(listOf(plain), mediaFiles())
        // Cached: no third download.
        cache.getDecryptedForChat(url, "g1", "audio", "m4a") { error("not decrypted again") }
        // Two downloads for three calls; the third used the stored plain copy and never called its
        // decrypt function.
        assertEquals(2, server.requestCount)
    }
}
