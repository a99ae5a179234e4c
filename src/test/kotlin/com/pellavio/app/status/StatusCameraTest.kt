package com.pellavio.app.status

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellavio.app.testing.SignedInApp
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The status tab's camera buttons open the in-app camera, once the camera permission is granted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusCameraTest {
    @get:Rule
    val app = SignedInApp()

    init {
        // The camera screen reads its display's rotation, which only an activity context (as on a device) has.
        System.setProperty("robolectric.createActivityContexts", "true")
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
    }

    @After
    fun plainContexts() {
        System.clearProperty("robolectric.createActivityContexts")
    }

    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun showsCd(cd: String) = app.compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun cameraOpensOnceAllowedAndClosesBackToTheTab() {
        app.awaitSignedIn()
        waitUntil("the start hint") { shows("Später") }
        app.compose.onNodeWithText("Später").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        waitUntil("the status tab") { showsCd("Status erstellen") && showsCd("Foto aufnehmen") }

        // Without the permission the camera stays shut and the permission is asked for.
        app.compose.onNodeWithContentDescription("Video aufnehmen").performClick()
        val activity = shadowOf(app.compose.activity)
        waitUntil("the permission request") { activity.lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true }
        assertFalse(showsCd("Kamera wechseln"))

        // Granted, the camera covers the tab (no camera here: binding fails and is only logged) until it is closed.
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.compose.onNodeWithContentDescription("Foto aufnehmen").performClick()
        waitUntil("the camera") { showsCd("Kamera wechseln") && shows("Foto – tippen zum Aufnehmen") }
        app.compose.onNodeWithContentDescription("Schließen").performClick()
        waitUntil("the status tab again") { !showsCd("Kamera wechseln") && showsCd("Status erstellen") }
    }
}
