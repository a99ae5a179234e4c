/*
 * Drives a signed-in app under Robolectric through saving an app-lock PIN, backgrounding the
 * activity and unlocking it again. The helpers query the Compose tree held by the SignedInApp rule
 * and are polled through waitUntil. A PIN that is too short is refused first. Moving the activity
 * to CREATED and back to RESUMED stands for leaving and reopening the app.
 */
package com.pellavio.app.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A PIN set under "Privatsphäre" locks the app when it goes to the background; only the PIN opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLockTest {
    @get:Rule
    val app = SignedInApp()

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this can be polled until
     * the text appears.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring the set-text action limits the match to editable fields carrying that label text.
     */
    private fun pinField(label: String) = app.compose.onNode(hasSetTextAction() and hasText(label))

    private fun lines(text: String): Int {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list it is given; single() fails if the node gives no layout or
        // more than one.
        app.compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().lineCount
    }

    @Test
    fun pinLocksTheAppInTheBackground() {
        app.openAppSettings(app.context.getString(R.string.app_settings_privacy_title))
        app.compose.onNodeWithText("Festlegen").performScrollTo().performClick()
        pinField("PIN").performTextInput("123")
        pinField("PIN wiederholen").performTextInput("123")
        app.compose.onNodeWithText("SPEICHERN").performClick()
        app.compose.onNodeWithText("PIN muss mindestens 4 Stellen haben.").assertExists()
        // The fields still hold "123", so appending "4" makes "1234", the PIN the unlock below
        // relies on.
        pinField("PIN").performTextInput("4")
        pinField("PIN wiederholen").performTextInput("4")
        app.compose.onNodeWithText("SPEICHERN").performClick()
        app.waitUntil("the saved PIN") { app.viewModel.hasAppLockPin() }
        // Beside its two buttons the row's text stays readable: the title on one line, the subtitle broken between words.
        app.waitUntil("the PIN row") { shows("PIN ist festgelegt") }
        assertEquals(1, lines("App-PIN"))
        assertTrue(lines("PIN ist festgelegt") <= 2)

        // Dropping to CREATED stops the activity, as if the app went to the background.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil("the lock screen") { shows("Lethe ist gesperrt") }
        // No fingerprint hardware here: the PIN entry is the way in.
        if (!shows("PIN") || shows("PIN verwenden")) app.compose.onNodeWithText("PIN verwenden").performClick()
        // "9999" differs from the saved "1234", so it must be refused and the app stays locked.
        pinField("PIN").performTextInput("9999")
        app.compose.onNode(hasText("Entsperren")).performClick()
        app.waitUntil("the refusal") { shows("Falsche PIN") }
        assertTrue(app.viewModel.isAppLocked.value)
        pinField("PIN").performTextInput("1234")
        app.compose.onNode(hasText("Entsperren")).performClick()
        app.waitUntil("the unlocked app") { !app.viewModel.isAppLocked.value }
    }
}
