package com.pellavio.app.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/** The privacy page: its first-visit speech bubble, online status and read receipts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivacySettingsTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun switchesGoToTheServerAndAreKept() {
        app.answer("/api/users/me/privacy", "", code = 500)
        val messages = CopyOnWriteArrayList<String>()
        app.openAppSettings(app.context.getString(R.string.app_settings_privacy_title))
        CoroutineScope(Dispatchers.Unconfined).launch { app.viewModel.statusMessage.collect { it?.let(messages::add) } }
        val online = app.context.getString(R.string.privacy_online_status_title)
        val receipts = app.context.getString(R.string.privacy_read_receipts_title)
        waitUntil("the privacy page") { shows(online) }

        // The speech bubble of the first visit goes for good once it is dismissed.
        waitUntil("the speech bubble") { shows(app.context.getString(R.string.onboarding_tip_privacy_speech_title)) }
        app.compose.onNodeWithText("Verstanden").performClick()
        waitUntil("the dismissed bubble") { app.storedSettings()[stringSetPreferencesKey("completed_onboarding_steps")]?.contains("privacy_speech_bubble") == true }
        waitUntil("the bubble gone") { !shows("Verstanden") }

        // A refusing server is reported; the choice is still kept on the device.
        app.switchOf(receipts).performClick()
        waitUntil("the error") { "Fehler beim Speichern." in messages }
        assertEquals(false, app.storedSettings()[booleanPreferencesKey("read_receipts")])

        app.answer("/api/users/me/privacy", "")
        app.switchOf(online).performClick()
        waitUntil("the confirmation") { "Datenschutz-Einstellungen gespeichert." in messages }
        // Both flags always go together: the second request carries the first switch's change too.
        val body = JSONObject(app.sent("PUT /api/users/me/privacy").last().body.readUtf8())
        assertEquals(false, body.getBoolean("show_online_status"))
        assertEquals(false, body.getBoolean("read_receipts_enabled"))
        assertEquals(false, app.storedSettings()[booleanPreferencesKey("show_online")])
        assertTrue(app.sent("PUT /api/users/me/privacy").size == 2)
    }
}
