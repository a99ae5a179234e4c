/*
 * Runs the car voice-message service under Robolectric. A fake media player is registered with a
 * fixed duration for the message URL, and the service is created with a play intent. The matching
 * message row is stored before the start command. The test then waits, in order, for an audio
 * focus request, the row flagged as played, and the service stopping itself. A second start
 * without an intent must stop at once.
 */
package com.pellavio.app.music

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.CarVoicePlaybackService
import com.pellavio.app.NotificationHelper
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.testing.SignedInApp
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The car plays a voice message as the notification's "Abspielen" starts the service; afterwards it counts as heard. */
@RunWith(RobolectricTestRunner::class)
class CarVoicePlaybackTest {
    /**
     * Its cache directory only names the audio file; the file itself is never written.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls `check` until it holds, or fails once `SignedInApp.WAIT_MS` has passed. Between polls
     * it runs pending main-looper tasks and sleeps 20 ms so background work can finish.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + SignedInApp.WAIT_MS
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun voiceMessagePlaysWithAudioFocusAndIsMarkedHeard() {
        val url = Uri.fromFile(File(context.cacheDir, "stimme.m4a")).toString()
        // The shadow player reports a 1_500 ms duration with zero preparation delay for this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(1_500, 0))
        val voice = NotificationHelper.VoiceMessageRef(url, "audio", "u2", false, "u2", null)
        // `create()` runs before the insert so the service's `messageDao` exists, and the row is
        // stored before `startCommand` so the service can find it.
        val controller = Robolectric.buildService(CarVoicePlaybackService::class.java, CarVoicePlaybackService.playIntent(context, voice)).create()
        val service = controller.get()
        runBlocking {
            service.messageDao.insertMessage(MessageEntity(messageId = "m1", chatId = "u2", senderId = "u2", receiverId = "u1", content = null, mediaUrl = url, mediaType = "audio", timestamp = 1L))
        }
        controller.startCommand(0, 1)
        val audio = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        waitFor("the audio focus") { audio.lastAudioFocusRequest != null }
        // Two seconds of looper time pass the 1.5 s duration, so playback completes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitFor("the message marked heard") { runBlocking { service.messageDao.getMessageById("m1") }?.isAudioPlayed == true }
        waitFor("the service stopped") { shadowOf(service).isStoppedBySelf }

        // A start without the message's data stops at once.
        val empty = Robolectric.buildService(CarVoicePlaybackService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(empty).isStoppedBySelf)
    }
}
