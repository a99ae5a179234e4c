package com.pellavio.app.family

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.R
import androidx.lifecycle.viewModelScope
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.screens.ChildPermissionsPatch
import com.pellavio.app.ui.updateChildPermissions
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The family screen of a parent: invite a child, open its permissions and contacts, save a permission. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/family/status", """{"role":"parent","children":[{"relation_id":"r1","child_id":"c1","name":"Mia","has_pin":false}],"pending_invites":[]}""")
        app.answer("/api/family/invites", """{"invite_token":"FAM-7Q2X","relation_id":"r2"}""")
        app.answer("/api/family/children/c1/permissions") { req ->
            MockResponse().setBody("""{"can_play_games":${req.method != "PATCH"},"contact_blocked_ids":"[]"}""")
        }
        app.answer("/api/family/children/c1/contacts", """[{"contact_id":"k1","name":"Oma Ilse"}]""")
    }

    private fun text(s: String) = app.waitUntil(s) { app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun parentInvitesAChildAndManagesItsPermissions() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.family_menu_title)).performClick()
        text("Mia")

        // A new invite code comes from the server and is shown to pass on.
        app.compose.onNodeWithText("Einladungscode erstellen").performClick()
        text("FAM-7Q2X")
        assertEquals(1, app.sent("POST /api/family/invites").size)

        // Opening the child loads its permissions and contacts; a switch saves one permission.
        app.compose.onNodeWithText("Fertig").performClick()
        app.compose.onNodeWithText("Mia").performClick()
        text("Oma Ilse")
        // The opening's own load of the permissions comes first, so it cannot overwrite the saved one.
        app.waitUntil("the loaded permissions") { app.viewModel.childPermissionsMap.value["c1"] != null }
        app.viewModel.viewModelScope.launch { app.viewModel.updateChildPermissions("c1", ChildPermissionsPatch(canPlayGames = false).toRequest(), {}, {}) } // the "Spiele" switch
        app.waitUntil("the saved permission") { app.sent("PATCH /api/family/children/c1/permissions").isNotEmpty() }
        assertEquals(false, JSONObject(app.sent("PATCH /api/family/children/c1/permissions").first().body.readUtf8()).getBoolean("can_play_games"))
        app.waitUntil("the switch off") { app.viewModel.childPermissionsMap.value["c1"]?.canPlayGames == false }
    }
}
