/*
 * Tests PushPayloadHandler.process, which takes a push's data map and decides what to show, store
 * or pass on. setUp builds a fresh TestGraph for each test, signs in as "me" and adds the contact
 * Alice. posted, style and lastMessage read what the system NotificationManager currently holds. A
 * shown message push sends a delivery report to /messages/<id>/notified, so tests that expect one
 * enqueue a 200 response first. The tests cover merging into one chat notification, skipping what
 * the app's socket already stored, group decryption, deep links, call signalling and pushes that
 * must show nothing.
 */
package com.pellavio.app.background

import android.app.NotificationManager
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.pellavio.app.ContactNotificationPrefs
import com.pellavio.app.ContactNotificationSettings
import com.pellavio.app.FcmMessageBus
import com.pellavio.app.IncomingCallStore
import com.pellavio.app.NotificationHelper
import com.pellavio.app.PushPayloadHandler
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.GroupSenderKeyEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushPayloadHandlerTest {
    private val server = MockWebServer()
    /**
     * Built in setUp so each test gets a new database and handler.
     */
    private lateinit var g: TestGraph
    private lateinit var handler: PushPayloadHandler

    @Before
    fun setUp() {
        g = TestGraph(server)
        handler = PushPayloadHandler(
            g.context, g.api, g.notificationHelper, g.tokenManager, g.db.contactDao(), g.db.groupDao(),
            g.db.groupSenderKeyDao(), g.db.messageDao(), g.prefsRepository, g.db.userDao(),
        )
        g.tokenManager.saveToken("tok", "me")
        runBlocking {
            g.db.userDao().insertUser(UserEntity(userId = "me", fakeNumber = "100"))
            g.db.contactDao().insertContact(ContactEntity(userId = "alice", fakeNumber = "200", username = "Alice"))
        }
    }

    @After
    fun tearDown() {
        g.db.close()
        server.shutdown()
    }

    /**
     * A getter, so each read returns the notifications posted at that moment.
     */
    private val posted get() = shadowOf(g.context.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * single() fails unless exactly one notification is posted.
     */
    private fun style() = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted.single())!!

    private fun lastMessage() = style().messages.last()

    @Test
    fun messagePushIsShownUnlessTheAppAlreadyShowedIt() = runBlocking {
        val nm = g.context.getSystemService(NotificationManager::class.java)!!
        server.enqueue(MockResponse().setResponseCode(200))
        handler.process(mapOf("type" to "message", "sender_id" to "alice", "message_id" to "m1", "body" to "Hallo"))
        assertEquals("Alice", lastMessage().person?.name)
        // The delivery report went out for m1 after the message was shown.
        assertEquals("/messages/m1/notified", server.takeRequest().path)
        // A second message joins the first while the notification stands.
        server.enqueue(MockResponse().setResponseCode(200))
        handler.process(mapOf("type" to "message", "sender_id" to "alice", "message_id" to "m2", "body" to "Bist du da?"))
        // m2 joined the standing notification: still one notification, now with both texts.
        assertEquals(listOf("Hallo", "Bist du da?"), style().messages.map { it.text })

        // Stored by the app's own connection: already shown there.
        nm.cancelAll()
        g.db.messageDao().insertMessage(MessageEntity(messageId = "m3", chatId = "alice", senderId = "alice", receiverId = "me", content = "x", timestamp = 3))
        val push = mapOf("type" to "message", "sender_id" to "alice", "message_id" to "m3", "body" to "Neu")
        handler.process(push)
        // Nothing posted, and no response was enqueued because no delivery report is expected
        // here.
        assertTrue(posted.isEmpty())
        // ... unless the app's socket notifications are muted; then it is shown once, alone.
        g.context.getSharedPreferences("lethe_app_prefs", 0).edit().putBoolean("mute_ws_notifications", true).commit()
        server.enqueue(MockResponse().setResponseCode(200))
        handler.process(push)
        // Only "Neu": the earlier notification was cancelled, so this one stands alone.
        assertEquals(listOf("Neu"), style().messages.map { it.text })
        // The message is now marked as delivered as a notification, so the same push after
        // cancelAll below shows nothing.
        assertTrue(g.db.messageDao().getMessageById("m3")!!.isDeliveredAsNotification)
        nm.cancelAll()
        handler.process(push)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun groupPushIsDecryptedWithTheSendersKey() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(200))
        // A 32-byte key, stored Base64 without line breaks as alice's sender key for group g1.
        val key = ByteArray(32) { it.toByte() }
        g.db.groupDao().insertGroup(GroupEntity(groupId = "g1", name = "Familie"))
        g.db.groupSenderKeyDao().insertKey(GroupSenderKeyEntity("g1", "alice", Base64.encodeToString(key, Base64.NO_WRAP)))

        // content_blob is encrypted with that key. Push values are strings, so is_e2ee is "true"
        // as text.
        handler.process(mapOf(
            "type" to "group_message", "sender_id" to "alice", "group_id" to "g1", "message_id" to "m2",
            "is_e2ee" to "true", "content_blob" to CryptoManager.encryptGroupMessage(key, "Essen ist fertig"),
        ))
        // The conversation title is the group's name, and the text is the decrypted content.
        assertEquals("Familie", style().conversationTitle)
        assertEquals("Essen ist fertig", lastMessage().text)
    }

    @Test
    fun typedPushesWithoutATitleOpenTheirRequest() = runBlocking {
        handler.process(mapOf("type" to "device_auth_request", "request_id" to "r1", "device_name" to "Neues Gerät"))
        handler.process(mapOf("type" to "password_reset_request", "request_id" to "r2"))
        handler.process(mapOf("type" to "nocturn_media_grant", "request_id" to "r3"))
        // Robolectric's shadow exposes the intent inside each content PendingIntent; each becomes
        // a pair of deep-link type and extra.
        val opened = posted.map { shadowOf(it.contentIntent).savedIntent }
            .map { it.getStringExtra(NotificationHelper.EXTRA_DEEP_LINK_TYPE) to it.getStringExtra(NotificationHelper.EXTRA_DEEP_LINK_EXTRA) }
        // Compared as a set, so the order of posting does not matter.
        assertEquals(setOf("device_auth" to "r1", "password_reset_approval" to "r2", "nocturn_media_grant" to "r3"), opened.toSet())
    }

    @Test
    fun titlelessSignallingReachesTheCallWithNotificationsOff() = runBlocking {
        g.prefsRepository.setNotificationsEnabled(false)
        // UNDISPATCHED starts collecting socketEvents at once, before process runs, so an event
        // emitted during process is not missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { FcmMessageBus.socketEvents.first() }
        handler.process(mapOf("type" to "ice_candidate", "sender_id" to "alice", "candidate" to "candidate:1"))
        // withTimeout fails the test if no event arrives, even though notifications are switched
        // off.
        assertEquals("ice_candidate", withTimeout(SignedInApp.WAIT_MS) { event.await() }.type)
    }

    @Test
    fun videoCallPushIsKeptAndShownAsVideo() = runBlocking {
        handler.process(mapOf("type" to "call_offer", "sender_id" to "alice", "call_type" to "VIDEO", "sdp" to "v=0"))
        // The offer is kept in IncomingCallStore with its call type.
        assertEquals("VIDEO", IncomingCallStore.peek()!!.callType)
        assertEquals("Eingehender Videoanruf", posted.single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // IncomingCallStore is reached statically, so clearing it keeps this offer from reaching
        // later tests.
        IncomingCallStore.clear()
    }

    @Test
    fun ownMutedOrLoggedOutPushesShowNothing() = runBlocking {
        // A message sent by the signed-in user, as from another of their devices.
        handler.process(mapOf("type" to "message", "sender_id" to "me", "body" to "vom anderen Gerät"))
        ContactNotificationPrefs.save(g.context, "alice", ContactNotificationSettings(muteUntil = ContactNotificationSettings.MUTE_FOREVER))
        handler.process(mapOf("type" to "message", "sender_id" to "alice", "body" to "stumm"))
        g.tokenManager.clearToken()
        // After clearToken, even a contact request shows nothing.
        handler.process(mapOf("type" to "contact_request", "sender_name" to "Bob"))
        assertTrue(posted.isEmpty())
        // None of the three pushes produced a delivery report.
        assertEquals(0, server.requestCount)
    }
}
