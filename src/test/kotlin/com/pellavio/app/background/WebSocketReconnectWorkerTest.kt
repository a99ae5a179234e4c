/*
 * Tests WebSocketReconnectWorker, built through a WorkerFactory with this test's socket manager,
 * token manager, API and DAOs. The dispatcher records every request path without its query,
 * upgrades /ws/ paths to a socket and answers every other path with an empty 200. paths therefore
 * shows both the connection and the delivery reports. The worker connects only when signed in and
 * posts one summary of the unread messages not yet shown. It reports each of them as notified and,
 * on a later run, neither posts again nor repeats the reports.
 */
package com.pellavio.app.background

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import com.pellavio.app.WebSocketReconnectWorker
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.WebSocketManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebSocketReconnectWorkerTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)
    /**
     * Appended on MockWebServer's threads while the test thread reads it.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * One manager for all runs in a test, so a second run finds it already connected.
     */
    private val ws = WebSocketManager(OkHttpClient(), g.tokenManager).apply { setHomeServerUrl(server.url("/").toString()) }
    private val nm get() = g.context.getSystemService(NotificationManager::class.java)!!

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // substringBefore('?') drops the query, so the socket path compares as "/ws/me"
                // whatever query is attached.
                paths += request.path!!.substringBefore('?')
                return if (request.path!!.startsWith("/ws/")) MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                })
                else MockResponse()
            }
        }
    }

    @After
    fun tearDown() {
        // The socket is closed before the server shuts down.
        ws.disconnect()
        g.db.close()
        server.shutdown()
    }

    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<WebSocketReconnectWorker>(g.context)
            .setWorkerFactory(object : WorkerFactory() {
                // WorkManager's default factory only supplies the context and WorkerParameters, so
                // this factory passes the worker its other dependencies.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                    WebSocketReconnectWorker(appContext, workerParameters, ws, g.tokenManager, g.api, g.notificationHelper, g.db.userDao(), g.db.messageDao())
            })
            .build()
            .doWork()
    }

    /**
     * An incoming message from the chat partner to "me"; notified marks one that was already shown
     * as a notification.
     */
    private fun msg(id: String, chat: String, t: Long, notified: Boolean = false) =
        MessageEntity(messageId = id, chatId = chat, senderId = chat, receiverId = "me", content = "x", timestamp = t, deliveryStatus = 2, isDeliveredAsNotification = notified)

    @Test
    fun reconnectsAndSumsUpUnreadMessagesOnce() = runBlocking {
        // Logged out: no connection is tried.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Without a token the worker still succeeds, and no request was made at all.
        assertTrue(paths.isEmpty())

        g.tokenManager.saveToken("tok", "me")
        g.db.userDao().insertUser(UserEntity(userId = "me", fakeNumber = "100"))
        val dao = g.db.messageDao()
        // m4 was already notified, so three are left to sum up: m1 and m2 from alice and m3 from
        // carol, giving "3 … in 2 Chats".
        listOf(msg("m1", "alice", 1), msg("m2", "alice", 2), msg("m3", "carol", 3), msg("m4", "carol", 4, notified = true))
            .forEach { dao.insertMessage(it) }

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(ws.isConnected())
        // The first request is the socket connection for "me".
        assertEquals("/ws/me", paths.first())
        val text = shadowOf(nm).allNotifications.single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
        assertEquals("3 ungelesene Nachrichten in 2 Chats", text.toString())
        // The remaining requests are one delivery report for each summed-up message, compared as a
        // set since their order is open.
        assertEquals(setOf("/messages/m1/notified", "/messages/m2/notified", "/messages/m3/notified"), paths.drop(1).toSet())
        assertTrue(dao.getMessageById("m1")!!.isDeliveredAsNotification)

        // Already connected and nothing new: no second notice.
        nm.cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // Four paths, one socket and three reports: the second run opened no new connection and
        // sent no reports again.
        assertEquals(4, paths.size)
    }

    @Test
    fun noSummaryWithTheAppsNotificationsSwitchedOff() = runBlocking {
        g.tokenManager.saveToken("tok", "me")
        g.db.userDao().insertUser(UserEntity(userId = "me", fakeNumber = "100"))
        g.db.messageDao().insertMessage(msg("m1", "alice", 1))
        // With notifications switched off, even the unread m1 gives no summary.
        g.prefsRepository.setNotificationsEnabled(false)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
