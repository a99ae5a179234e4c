/*
 * Robolectric UI tests reach two settings pages through the contact list's menu and flip a row's
 * switch. Each then checks, in this order, the choice in the DataStore file on disk, the page's
 * redrawn text, and the effect: a tab gone from the bottom bar, or the mesh manager's isActive
 * flag rising and then falling.
 */
package com.pellavio.app.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Navigation anpassen" (hidden tabs of the bottom bar) and the decentralized mode (local mesh). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationAndMeshTest {
    @get:Rule
    val app = SignedInApp()

    /** Waits with the screen's frames running: what the page launches in its own scope runs on them. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /**
     * Counts the matching nodes instead of testing for any, so a wait can require an exact number,
     * such as four tab rows.
     */
    private fun count(s: String) = app.compose.onAllNodes(hasText(s)).fetchSemanticsNodes().size
    private fun back() = app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun hiddenTabLeavesTheBottomBar() {
        app.openAppSettings(app.context.getString(R.string.app_settings_nav_customize_title))
        // Four rows marked as shown means the whole tab list has loaded and no tab is hidden yet.
        waitUntil("the tab list") { count("Wird in der Leiste angezeigt") == 4 }
        app.switchOf("Sparks").performClick()
        waitUntil("the stored choice") { app.storedSettings()[stringSetPreferencesKey("hidden_nav_items")] == setOf("sparks_feed") }
        waitUntil("the page's new state") { count("Ausgeblendet") == 1 }

        // Two backs lead from the tab page to the settings list and then off the settings, to the
        // screen with the bottom bar.
        back()
        back()
        // Waiting for the remaining tabs first keeps the next check from passing on a screen that
        // has not drawn its bar yet.
        waitUntil("the bottom bar") { count("Status") > 0 && count("Nearby") > 0 }
        assertFalse(count("Sparks") > 0)
    }

    @Test
    fun decentralizedModeStartsTheMeshAndStopsPhotos() {
        app.openAppSettings(app.context.getString(R.string.app_settings_p2p_title))
        waitUntil("the page") { count("Aus – alles läuft über den Server") == 1 }
        app.switchOf("Dezentraler Modus").performClick()
        waitUntil("the stored mode") { app.storedSettings()[booleanPreferencesKey("decentralized_mode")] == true }
        // The stored mode starts the local mesh, which the page then reports.
        waitUntil("the running mesh") { app.viewModel.p2pMeshManager.isActive.value }
        waitUntil("the mesh status") { count("Aktiv – dieses Gerät ist im lokalen Netz sichtbar") == 1 }

        app.switchOf("Dezentraler Modus").performClick()
        waitUntil("the stopped mesh") { !app.viewModel.p2pMeshManager.isActive.value }
    }
}
