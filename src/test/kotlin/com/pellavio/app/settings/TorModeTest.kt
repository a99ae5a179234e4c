package com.pellavio.app.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.Proxy

/** The Tor page: Tor mode on a machine without the Tor app's proxy, and the onion address. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TorModeTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    private fun shows(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun torModeWithoutALocalProxyWaitsForTheTorAppAndTakesTheOnionRoute() {
        app.openAppSettings(app.context.getString(R.string.app_settings_tor_title))
        // The page draws from the stored settings: it is ready once it shows Tor off and the home server.
        waitUntil("the page's settings") { shows("Aus – direkte Verbindung zum Server") && app.viewModel.userPrefs.value.homeServerUrl.isNotEmpty() }
        app.switchOf("Tor-Modus").performClick()
        waitUntil("the stored mode") { app.storedSettings()[stringPreferencesKey("tor_mode")] == "ON" }
        val tor = app.viewModel.torProxyManager
        waitUntil("the applied mode") { tor.isEnabled }
        assertEquals(Proxy.Type.SOCKS, tor.proxyFor("server.example").type())
        // The home server on this machine stays direct: Tor cannot reach the device's loopback.
        assertEquals(Proxy.Type.DIRECT, tor.proxyFor("127.0.0.1").type())
        // Nothing listens on 127.0.0.1:9050 here, so the page stays at the Tor app's waiting state.
        waitUntil("the waiting state") { shows("Warte auf die Tor-App …") && shows("Tor-App öffnen") }

        app.compose.onNode(hasSetTextAction() and hasText(".onion-Adresse")).performTextInput("abcdefgh.onion")
        app.compose.onNodeWithContentDescription("Speichern").performClick()
        waitUntil("the stored address") { app.storedSettings()[stringPreferencesKey("onion_address")] == "abcdefgh.onion" }
        waitUntil("the onion route") { tor.onionBaseUrl()?.host == "abcdefgh.onion" }
        // Every backend request now takes the onion route, which the missing proxy refuses.
        val failure = runCatching { runBlocking { app.viewModel.apiService.getBlockedUsers() } }.exceptionOrNull()
        assertTrue("$failure", failure is java.io.IOException)
    }

    @Test
    fun theOnionAddressIsFetchedFromTheHomeServer() {
        app.answer("/network-info", """{"backup_url":null,"onion_address":"serverxyz.onion"}""")
        app.openAppSettings(app.context.getString(R.string.app_settings_tor_title))
        waitUntil("the page's settings") { shows("Adresse vom Server abrufen") && app.viewModel.userPrefs.value.homeServerUrl.isNotEmpty() }
        app.compose.onNode(hasText("Adresse vom Server abrufen")).performScrollTo().performClick()
        waitUntil("the stored address") { app.storedSettings()[stringPreferencesKey("onion_address")] == "serverxyz.onion" }
    }
}
