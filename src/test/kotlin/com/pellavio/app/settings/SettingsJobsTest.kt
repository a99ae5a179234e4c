/*
 * Robolectric UI tests make one choice on screen and then check both the stored value and the
 * place that acts on it: the notification channel, the push handler, the applied theme, the user's
 * Styx balance or a startup flag. Server answers for a path are set up before the screen that asks
 * for them opens.
 */
package com.pellavio.app.settings

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.pellavio.app.LetheFcmService
import com.pellavio.app.NotificationHelper
import com.pellavio.app.R
import com.pellavio.app.ui.setNotificationsEnabled
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import com.pellavio.app.data.local.ThemeMode
import com.pellavio.app.push.PushTransport
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.Proxy
import kotlinx.coroutines.runBlocking

/**
 * The settings pages, opened from the contact list's menu: each choice is written to the profile's
 * settings file (what a restart reads) and changes what the app does where the code reads it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * Looks texts up in the app's resources, so entries are found under their localised titles.
     */
    private fun str(id: Int) = app.context.getString(id)

    @Test
    fun silentNotificationsGiveTheMessageChannelNoSound() {
        app.openAppSettings(str(R.string.account_notifications))
        // Scrolling first reaches the row if the page is longer than the window; the click turns
        // sound off, as the next wait expects false.
        app.switchOf(str(R.string.notifications_sound_title)).performScrollTo().performClick()
        app.waitUntil("the stored choice") { app.storedSettings()[booleanPreferencesKey("sound_enabled")] == false }
        val nm = app.context.getSystemService(NotificationManager::class.java)!!
        // The channel is matched by its name and must have no sound; the wait allows the channel
        // to follow the stored value some time after it is written.
        app.waitUntil("a silent message channel") { nm.notificationChannels.any { it.name == "Nachrichten" && it.sound == null } }

        // setNotificationsEnabled is launched in the view model's own scope on the UI thread; the
        // stored flag below shows when it has finished.
        app.compose.runOnUiThread { app.viewModel.viewModelScope.launch { app.viewModel.setNotificationsEnabled(false) } }
        app.waitUntil("notifications off") { app.storedSettings()[booleanPreferencesKey("notifications_enabled")] == false }
        // A push that arrives now is dropped where the push handler reads the switch.
        val handler = Robolectric.buildService(LetheFcmService::class.java).create().get().pushPayloadHandler
        // runBlocking lets the payload be processed fully before the check, so a missing
        // notification means it was dropped and not merely not yet posted.
        runBlocking { handler.process(mapOf("type" to "contact_request", "sender_name" to "Xaver")) }
        assertNull(shadowOf(nm).getNotification(NotificationHelper.CONTACT_REQUEST_NOTIFICATION_ID))
    }

    @Test
    fun withoutPlayServicesIrisCarriesPushesAndItsHintShowsOnce() {
        app.awaitSignedIn()
        app.waitUntil("the Iris hint") { app.compose.onAllNodesWithText("Hintergrundverbindung").fetchSemanticsNodes().isNotEmpty() }
        // The hint belongs to the mode without FCM, and this assertion confirms that mode is the
        // one in use.
        assertFalse(PushTransport.isFcmMode(app.context))
        app.compose.onNodeWithText("Später").performClick()
        app.waitUntil("the hint closed") { app.compose.onAllNodesWithText("Hintergrundverbindung").fetchSemanticsNodes().isEmpty() }
        val startup = app.context.getSharedPreferences("lethe_startup", Context.MODE_PRIVATE)
        // Dismissing the hint sets this flag in the startup preferences, and the flag is what
        // keeps the hint to one showing.
        assertTrue(startup.getBoolean("iris_push_info_shown", false))
    }

    @Test
    fun darkColourSchemeIsKeptAndDrawsTheAppDark() {
        app.openAppSettings(str(R.string.app_settings_design_title))
        app.compose.onNodeWithText("Farbschema").performScrollTo().performClick()
        app.compose.onNodeWithText("Dunkel").performClick()
        // The file keeps the enum's name, so the stored string is "DARK".
        app.waitUntil("the stored scheme") { app.storedSettings()[stringPreferencesKey("theme_mode")] == ThemeMode.DARK.name }
        // MainActivity picks its colour scheme from this value.
        app.waitUntil("the applied scheme") { app.viewModel.userPrefs.value.themeMode == ThemeMode.DARK }
    }

    @Test
    fun stealthScreenshotsAreOfferedBesideTheNoticesAndRefusedWithTooFewStyx() {
        val shows = { text: String -> app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.answer("/api/users/me/stealth-screenshots", """{"remaining":3,"styx":1200}""")
        // Worked numbers: 3 left with 1200 Styx before and 13 left with 200 after, so one purchase
        // adds 10 and costs the 1000 Styx the button names.
        app.answer("/api/users/me/stealth-screenshots/buy", """{"remaining":13,"styx":200}""")
        // With no entry the test stays on the settings list itself, where the offer sits beside
        // the screenshot notices.
        app.openAppSettings()
        app.waitUntil("the offer beside the notices") { shows("Screenshot-Meldungen") && shows("3 übrig") && app.viewModel.currentUser.value?.styx == 1200 }
        app.compose.onNodeWithText("Kaufen (1000 Styx)").performScrollTo().performClick()
        app.waitUntil("the bought screenshots") { shows("13 übrig") && app.viewModel.currentUser.value?.styx == 200 }

        // The buy path now refuses with 402 and a detail, and the page must report it together
        // with the price.
        app.answer("/api/users/me/stealth-screenshots/buy", """{"detail":"Nicht genug Styx"}""", 402)
        app.compose.onNodeWithText("Kaufen (1000 Styx)").performClick()
        app.waitUntil("the refusal") { shows("Nicht genug Styx. Du benötigst 1000 Styx.") }
    }

    @Test
    fun appInfoOpensFromTheMenu() {
        app.awaitSignedIn()
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        // The start hint is dismissed only when it is up, because it would cover the menu.
        if (app.compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty()) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(str(R.string.settings_app_info)).performClick()
        app.waitUntil("the info page") { app.compose.onAllNodesWithText(str(R.string.info_version)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Neuigkeiten").assertIsDisplayed()
    }
}
