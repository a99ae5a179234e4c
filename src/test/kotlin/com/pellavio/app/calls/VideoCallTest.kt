package com.pellavio.app.calls

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pellavio.app.R
import com.pellavio.app.contacts.LETHE_ACCOUNT_TYPE
import com.pellavio.app.contacts.LetheContactsIntegration
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel.CallState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A video call started from the app's row in the system Contacts app (its data uri opens
 * MainActivity), connected to the second client through the WebSocket, with the screen shared
 * and hung up on the video call screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoCallTest {
    @get:Rule
    val app = SignedInApp()
    private val peer = CallPeer(app.context)

    init {
        app.answer("/ws/${SignedInApp.USER_ID}") { MockResponse().withWebSocketUpgrade(peer.listener) }
    }

    /** The Contacts app's data table, holding the video call row of bob that the app wrote. */
    class ContactsData : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(LetheContactsIntegration.MIME_VIDEO_CALL, "bob", LETHE_ACCOUNT_TYPE)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Waits as [SignedInApp.waitUntil], advancing the compose clock a frame at a time so effects and screen coroutines run. */
    private fun waitUntil(what: String, check: () -> Boolean) = app.waitUntil(what) { app.compose.mainClock.advanceTimeByFrame(); check() }

    /** A call control; once connected they hide after a quiet while and a tap beside them brings them back. */
    private fun control(id: Int): SemanticsNodeInteraction {
        val cd = app.context.getString(id)
        if (app.compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isEmpty()) {
            app.compose.onRoot().performTouchInput { click(Offset(5f, centerY)) }
            waitUntil("the controls") { app.compose.onAllNodesWithContentDescription(cd).fetchSemanticsNodes().isNotEmpty() }
        }
        return app.compose.onNodeWithContentDescription(cd)
    }

    @Test
    fun videoCallFromTheContactsAppSharesTheScreenAndIsLogged() {
        Robolectric.setupContentProvider(ContactsData::class.java, "com.android.contacts")
        app.awaitSignedIn()
        waitUntil("the app's WebSocket") { peer.socket != null && app.viewModel.webSocketManager.isConnected() }
        val tap = Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/7"))
        val launch = app.compose.activity.intent
        app.compose.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(app.compose.activity, "onNewIntent", ClassParameter.from(Intent::class.java, tap))
            // The test rule follows the activity by the intent that started it.
            app.compose.activity.intent = launch
        }
        waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        assertEquals("VIDEO", peer.sent("call_offer").single().getJSONObject("payload").getString("call_type"))

        // No camera here: the switch stays off. Sharing asks the system for the screen first.
        app.compose.waitForIdle()
        control(R.string.video_call_switch_camera_cd).assertIsNotEnabled()
        control(R.string.video_call_share_screen_cd).performClick()
        val activity = shadowOf(app.compose.activity)
        val request = activity.nextStartedActivityForResult
        assertNotNull(request)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil("the shared screen") { app.viewModel.isScreenSharing.value }
        control(R.string.video_call_share_screen_cd).performClick()
        waitUntil("the camera again") { !app.viewModel.isScreenSharing.value }

        control(R.string.video_call_hangup_cd).performClick()
        waitUntil("call_end to bob") { peer.sent("call_end").isNotEmpty() }
        waitUntil("the call log") {
            app.compose.waitForIdle()
            runBlocking { app.viewModel.messageDao.getAllMessages() }.any { it.mediaType == "call" && JSONObject(it.content!!).getString("call_type") == "VIDEO" }
        }
    }
}
