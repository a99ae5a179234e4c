/*
 * Starts the signed-in app with a family status that makes the account a child and with fixed
 * answers for its own permissions. The test checks that the view model loads those permissions
 * exactly once on its own, before any family screen is opened. It then checks that the family
 * screen shows the parent and marks each permission as allowed or denied.
 */
package com.pellavio.app.family

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A child account: its own limits are loaded at start, before any family screen opens, and the family screen shows them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyChildTest {
    /**
     * The answers in init are registered while the test is being constructed, before JUnit applies
     * this rule and the app starts.
     */
    @get:Rule
    val app = SignedInApp()

    /**
     * The parent's name and the permission flags here are what the asserts below look for.
     */
    init {
        app.answer("/api/family/status", """{"role":"child","parent":{"relation_id":"r1","parent_id":"p1","name":"Papa Jens"}}""")
        app.answer("/api/family/permissions/mine", """{"can_video_call":false,"can_play_games":false,"can_send_media":true}""")
    }

    @Test
    fun childLimitsApplyFromTheStart() {
        app.awaitSignedIn()
        // The games screen reads this state to block playing.
        app.waitUntil("the child's own permissions") { app.viewModel.myChildPermissions.value != null }
        assertEquals(false, app.viewModel.myChildPermissions.value!!.canPlayGames)
        // Exactly one request for the child's own permissions is sent, and it comes from startup,
        // not from the screen.
        assertEquals(1, app.sent("GET /api/family/permissions/mine").size)

        // The menu is found by its content description, and the family entry by its string
        // resource.
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.family_menu_title)).performClick()
        app.waitUntil("the parent") { app.compose.onAllNodes(hasText("Papa Jens")).fetchSemanticsNodes().isNotEmpty() }
        // A denied permission is shown with ✗ and an allowed one with ✓, in front of the
        // permission's label.
        assertTrue(app.compose.onAllNodes(hasText("✗ Spiele")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(app.compose.onAllNodes(hasText("✓ Medien senden")).fetchSemanticsNodes().isNotEmpty())
    }
}
