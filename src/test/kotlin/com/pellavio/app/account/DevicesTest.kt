/*
 * Opens the devices page from the contact list's menu and checks that the canned linked web
 * session is listed. It then disconnects that session through a confirmation, expecting one DELETE
 * for its id and an empty list afterwards. The list reply is swapped to an empty array before the
 * delete, so the reload that follows finds nothing.
 */
package com.pellavio.app.account

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "Geräte" from the contact list's menu: the linked web session is listed and disconnected. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevicesTest {
    @get:Rule
    val app = SignedInApp()

    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun linkedWebSessionIsDisconnected() {
        app.answer("/api/devices/linked", """[{"id":"w1","device_name":"Firefox am Laptop","created_at":"2026-12-01T10:00:00Z"}]""")
        app.answer("/api/devices/linked/w1", "")
        app.awaitSignedIn()
        app.waitUntil("the contact list") { app.compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
        // The "Später" prompt may or may not cover the list, so it is dismissed only when shown.
        // Clicking a missing node would fail the test.
        if (shows("Später")) app.compose.onNodeWithText("Später").performClick()
        app.compose.onNodeWithContentDescription("Menü").performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.devices_title)).performClick()
        app.waitUntil("the linked device") { shows("Firefox am Laptop") }

        app.answer("/api/devices/linked", "[]")
        // The disconnect button is found by its content description and the confirm button by its
        // text, both read from the app's string resources.
        app.compose.onNodeWithContentDescription(app.context.getString(R.string.devices_disconnect_button)).performClick()
        app.compose.onNodeWithText(app.context.getString(R.string.devices_disconnect_confirm)).performClick()
        app.waitUntil("the device gone") { !shows("Firefox am Laptop") }
        // Exactly one DELETE, and it goes to the session's own id path.
        assertEquals(1, app.sent("DELETE /api/devices/linked/w1").size)
        app.waitUntil("the empty list") { shows("Keine verknüpften Geräte.") }
    }
}
