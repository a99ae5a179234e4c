/*
 * Walks the contact list's two first-step hints in order, dismissing each with "Verstanden". It
 * then resets them from the settings and checks that the first hint returns after going back. The
 * hint texts are matched as substrings, so the fields hold only their openings.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The hints of the first steps on the contact list: one after the other, and again after a reset. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingHintsTest {
    @get:Rule
    val app = SignedInApp()

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * These are openings of the full hint texts, and shows matches them with substring = true.
     */
    private val fabHint = "Hier fügst du Kontakte hinzu"
    private val menuHint = "Im Menü findest du Einstellungen"

    @Test
    fun hintsFollowEachOtherAndComeBackAfterAReset() {
        app.awaitSignedIn()
        app.waitUntil("the first hint") { shows(fabHint) }
        // The "Später" prompt can cover the hint's button, so it is dismissed only when it is
        // shown.
        if (shows("Später")) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithText("Verstanden").performClick()
        // The second hint must replace the first, not appear beside it, so both conditions are
        // checked.
        app.waitUntil("the second hint") { shows(menuHint) && !shows(fabHint) }
        app.compose.onNodeWithText("Verstanden").performClick()
        app.waitUntil("no hint") { !shows(menuHint) }

        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Menü").performClick()
        // Uses the settings entry here, not the app settings used by other tests, because the
        // tutorial reset lives there.
        app.compose.onNodeWithText(app.context.getString(R.string.settings_title)).performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.account_tutorial_reset_title)).performScrollTo().performClick()
        // Going back returns to the contact list, where the reset hints start again from the first
        // one.
        app.compose.onNodeWithContentDescription(app.context.getString(R.string.general_back)).performClick()
        app.waitUntil("the first hint again") { shows(fabHint) }
    }
}
