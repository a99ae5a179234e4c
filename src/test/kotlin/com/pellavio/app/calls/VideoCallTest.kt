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
import com.pellavio.app.data.webrtc.VirtualBackgroundMode
import com.pellavio.app.testing.SignedInApp
import com.pellavio.app.ui.MainViewModel.CallState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import java.nio.ByteBuffer

/**
 * A video call started from the app's row in the system Contacts app (its data uri opens
 * MainActivity), connected to the second client through the WebSocket, with the screen shared
 * and hung up on the video call screen; and the screen's virtual background on the camera's frames.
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

    @Test
    fun backgroundButtonPutsBlackBehindThePersonInCameraFrames() {
        app.awaitSignedIn()
        waitUntil("the app's WebSocket") { peer.socket != null && app.viewModel.webSocketManager.isConnected() }
        app.compose.runOnUiThread { app.viewModel.startVideoCall("bob") }
        waitUntil("the connected call") { app.viewModel.callState.value == CallState.CONNECTED }
        // Off, blur, picture: black while no chat background is chosen.
        repeat(2) { control(R.string.video_call_background_cd).performClick() }
        assertEquals(VirtualBackgroundMode.IMAGE, app.viewModel.virtualBackgroundMode.value)

        // No camera here: the test takes the frames in place of the camera's video source.
        val lumas = mutableListOf<ByteArray>()
        val frames = app.viewModel.webRtcClient!!.cameraFrames
        frames.target = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) {
                val y = (frame.buffer as VideoFrame.I420Buffer).dataY
                lumas += ByteArray(y.remaining()).also { y.duplicate().get(it) }
            }
        }
        // A red person (8×8) before a white wall, 16×16 pixels in I420.
        val y = ByteBuffer.allocateDirect(256)
        val u = ByteBuffer.allocateDirect(64)
        val v = ByteBuffer.allocateDirect(64)
        for (i in 0 until 256) y.put(i, (if (i / 16 in 4..11 && i % 16 in 4..11) 76 else 255).toByte())
        for (i in 0 until 64) {
            val person = i / 8 in 2..5 && i % 8 in 2..5
            u.put(i, (if (person) 85 else 128).toByte())
            v.put(i, (if (person) 255 else 128).toByte())
        }
        frames.onFrameCaptured(VideoFrame(JavaI420Buffer.wrap(16, 16, y, 16, u, 8, v, 8, null), 0, 0L))
        val luma = lumas.single().map { it.toInt() and 0xFF }
        assertEquals(0, luma[0])
        assertTrue(luma[8 * 16 + 8] in 60..90)
    }
}
