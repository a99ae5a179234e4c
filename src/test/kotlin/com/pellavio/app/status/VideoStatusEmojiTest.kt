/*
 * Runs the signed-in app under Robolectric to put an emoji on a video status. The test feeds a
 * 64-byte file as the video through the shadowed activity result, turns the emoji tool on, taps
 * the preview and picks the first smiley in the picker dialog. It then checks that the picker
 * closed with the emoji on screen. A second tap on the preview must open nothing, which shows the
 * tool switched off after one pick. tapPreview finds the preview as the space between the video
 * tab's label and the topmost Emoji button.
 */
package com.pellavio.app.status

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import com.pellavio.app.R
import com.pellavio.app.testing.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** An emoji placed on a video status: the picker opens where the preview was tapped and closes with the emoji on the video. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoStatusEmojiTest {
    @get:Rule
    val app = SignedInApp()

    init {
        app.answer("/api/statuses/mine", "[]")
        app.answer("/api/statuses/contacts", "[]")
    }

    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }
    /**
     * Matches by substring, so the emoji is found wherever it sits in a node's text.
     */
    private fun shows(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The picker counts as open only while the smiley shows inside a dialog, so the emoji placed
     * on the video does not count.
     */
    private fun pickerOpen() = app.compose.onAllNodes(hasText("😀") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    /** Taps the middle of the video preview: between the editor's tabs and its tool buttons. */
    private fun tapPreview() {
        // The bottom of the video tab's label marks the top of the preview.
        val top = app.compose.onNodeWithText(app.context.getString(R.string.status_creation_tab_video)).fetchSemanticsNode().boundsInRoot.bottom
        // The topmost of all Emoji nodes marks the bottom of the preview.
        val bottom = app.compose.onAllNodesWithContentDescription("Emoji").fetchSemanticsNodes().minOf { it.boundsInRoot.top }
        app.compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(centerX, (top + bottom) / 2)) }
    }

    @Test
    fun emojiIsPlacedOnTheVideoAndTheToolEnds() {
        // 64 zero bytes, enough to give the editor a file URI.
        val clip = android.net.Uri.fromFile(java.io.File(app.context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        app.awaitSignedIn()
        waitUntil("the start hint") { shows("Später") }
        app.compose.onNodeWithText("Später").performClick()
        app.compose.runOnUiThread { app.viewModel.setPendingDeepLink("", "statuses") }
        waitUntil("the status tab") { app.compose.onAllNodesWithContentDescription("Status erstellen").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("Status erstellen").performClick()
        waitUntil("the editor") { shows(app.context.getString(R.string.status_creation_tab_video)) }
        app.compose.onNodeWithText(app.context.getString(R.string.status_creation_tab_video)).performClick()
        app.compose.onAllNodesWithContentDescription("Video wählen").onFirst().performClick()
        val activity = org.robolectric.Shadows.shadowOf(app.compose.activity)
        // A single pick comes back as the intent's data, not as ClipData.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(clip))
        waitUntil("the video's tools") { app.compose.onAllNodesWithContentDescription("Emoji").fetchSemanticsNodes().isNotEmpty() }

        // Uses the last of the Emoji nodes, while tapPreview measures from the topmost one.
        app.compose.onAllNodesWithContentDescription("Emoji").onLast().performClick()
        tapPreview()
        waitUntil("the emoji picker") { pickerOpen() }
        app.compose.onAllNodes(hasText("😀") and hasAnyAncestor(isDialog())).onFirst().performClick()
        // The picker has closed and the emoji is on screen outside it.
        waitUntil("the emoji on the video") { !pickerOpen() && shows("😀") }

        // The pick ended the emoji tool: another tap on the video opens no picker.
        tapPreview()
        // Ten frames give a picker time to appear if the tap opened one.
        repeat(10) { app.compose.mainClock.advanceTimeByFrame() }
        assertTrue(!pickerOpen())
    }
}
