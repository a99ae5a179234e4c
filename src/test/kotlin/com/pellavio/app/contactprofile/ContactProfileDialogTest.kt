package com.pellavio.app.contactprofile

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.ContactNotificationPrefs
import com.pellavio.app.chatmedia.BerndsChat
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/**
 * Bernd's profile, opened from the chat header: his server profile's links, the media strip with
 * the picture he sent in the chat, and his own notification page, where muting him for 8 hours
 * is stored for the notifications and summed up in the profile's menu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactProfileDialogTest {
    @get:Rule
    val app = SignedInApp()
    private val chat = BerndsChat(app)

    init {
        val picture = JSONObject().put("id", "m1").put("sender_id", "u2").put("receiver_id", "u1").put("media_type", "image")
            .put("media_url", "/uploads/image/see.jpg").put("timestamp", Instant.now().minusSeconds(3600).toString())
        app.answer("/api/chats/u2/messages", JSONArray().put(picture).toString())
        app.answer("/api/users/u2", """{"id":"u2","name":"Bernd","links":"https://bernd.example/fotos"}""")
    }

    @Test
    fun profileShowsTheSharedPictureAndMutesTheContact() {
        chat.open()
        app.waitUntil("the chat's picture stored") { runBlocking { app.viewModel.messageDao.getMessageById("m1") } != null }
        // The header row with Bernd's name opens his profile.
        app.compose.onAllNodesWithText("Bernd").onFirst().performClick()
        app.waitUntil("the profile with the strip and the links") {
            app.compose.waitForIdle()
            chat.shows("Alle anzeigen (1)") && chat.shows("https://bernd.example/fotos")
        }
        assertTrue(chat.shows("Standard"))

        // The menu lies below the strip, beyond the screen's edge.
        app.compose.onAllNodesWithText("Benachrichtigungen").onFirst().performScrollTo().performClick()
        chat.click("Stummschalten")
        chat.click("8 Stunden")
        app.waitUntil("the mute stored") { ContactNotificationPrefs.get(app.context, "u2").isMuted() }
        val until = ContactNotificationPrefs.get(app.context, "u2").muteUntil - System.currentTimeMillis()
        assertTrue("muted for about 8 hours", until in 7 * 3_600_000L..8 * 3_600_000L)
        app.waitUntil("the summary on the page") { app.compose.waitForIdle(); chat.shows("Stumm bis") }
    }
}
