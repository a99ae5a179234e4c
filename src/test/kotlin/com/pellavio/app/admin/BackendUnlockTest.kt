/*
 * Opens the backend from the contact list's menu and checks its password gate in two test classes,
 * one signed in as an admin and one as a plain user. The verify route decides by the request body
 * and accepts only a body that contains the quoted password, so one route serves both the wrong
 * and the right attempt. After unlocking, the admin test waits for the view model's statistics,
 * the instance row and the server status. The recorded requests show that loading starts only
 * after the gate opens.
 */
package com.pellavio.app.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pellavio.app.testing.SignedInApp
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The backend opens from the contact list's menu for an admin, behind the backend password the server checks;
 * once unlocked it shows the server's own state (status, instances, statistics).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendUnlockTest {
    @get:Rule
    val app = SignedInApp(meJson = """{"user_id":"u1","name":"Anna","is_phone_verified":true,"is_admin":true}""")

    init {
        // The password is looked for with its quotes, so it must be sent as a JSON string value.
        app.answer("/api/admin/panel-password/verify") { req ->
            if (req.body.readUtf8().contains("\"geheim123\"")) MockResponse().setResponseCode(200)
            else MockResponse().setResponseCode(403).setBody("""{"detail":"Falsches Passwort"}""")
        }
        app.answer("/api/admin/status", """{"server":"online","turn":"offline"}""")
        app.answer("/api/admin/stats", """{"total_users":7,"active_users":3}""")
        app.answer("/api/admin/instances", """{"instances":[{"id":"1","port":8080,"online":true,"active_connections":2,"type":"primary"}]}""")
    }

    @Test
    fun adminUnlocksTheBackendWithThePasswordAndSeesTheServerState() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        // The entry sits at the end of the long menu.
        app.compose.onNodeWithText("Backend-Einstellungen").performScrollTo().performClick()
        app.waitUntil("the password dialog") { app.compose.waitForIdle(); app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        // A wrong password keeps the gate closed and says so; nothing of the backend is loaded.
        app.compose.onNode(hasSetTextAction()).performTextInput("falsch")
        app.compose.onNodeWithText("Entsperren").performClick()
        app.waitUntil("the refusal") { app.compose.waitForIdle(); app.compose.onAllNodes(hasText("Falsches Passwort")).fetchSemanticsNodes().isNotEmpty() }
        // The status route is stubbed, so an empty list means no request was made, not that one
        // failed.
        assertTrue(app.sent("GET /api/admin/status").isEmpty())

        // performTextReplacement replaces "falsch"; performTextInput would append to it.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("geheim123")
        app.compose.onNodeWithText("Entsperren").performClick()
        // The stats answer's total_users 7 and active_users 3 arrive as the pair (7, 3).
        app.waitUntil("the server state") { app.compose.waitForIdle(); app.viewModel.adminStats.value == Pair(7, 3) }
        // The primary instance with id 1 and port 8080 is shown as Primär 1 (Port 8080).
        app.waitUntil("the instance row") { app.compose.waitForIdle(); app.compose.onAllNodes(hasText("Primär 1 (Port 8080)")).fetchSemanticsNodes().isNotEmpty() }
        // Two verify calls: the refused attempt and the accepted one.
        assertEquals(2, app.sent("POST /api/admin/panel-password/verify").size)
        // Admin routes carry the signed-in token, whose header ends in tok-1.
        assertTrue(app.sent("GET /api/admin/stats").first().getHeader("Authorization")!!.endsWith("tok-1"))
        // The status answer's server online is shown as Online.
        app.waitUntil("the server status") { app.compose.waitForIdle(); app.compose.onAllNodes(hasText("Online")).fetchSemanticsNodes().isNotEmpty() }
    }
}

/** A user without the admin or moderator role has no way into the backend from the menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendNoAdminTest {
    /**
     * Signed in with the rule's default user, not with the admin answer used above.
     */
    @get:Rule
    val app = SignedInApp()

    @Test
    fun nonAdminSeesNoBackendEntry() {
        app.awaitSignedIn()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText("Einstellungen").assertExists()
        // Einstellungen proves the menu is open, so the missing backend entry is not just a closed
        // menu.
        app.compose.onNodeWithText("Backend-Einstellungen").assertDoesNotExist()
    }
}
