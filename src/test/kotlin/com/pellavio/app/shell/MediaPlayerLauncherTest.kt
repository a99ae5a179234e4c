/*
 * Checks that the launcher starts the media player's activity only once the package manager can
 * resolve it, and what the playlist and stream intents carry.
 */
package com.pellavio.app.shell

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.MediaPlayerLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlayerLauncherTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun opensThePlayerOnlyWhenInstalled() {
        assertFalse(MediaPlayerLauncher.openWithPlaylistId(app, "pl1"))
        // With nothing installed the call returns false and starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        val main = ComponentName(MediaPlayerLauncher.MEDIA_PLAYER_PACKAGE, "${MediaPlayerLauncher.MEDIA_PLAYER_PACKAGE}.MainActivity")
        shadowOf(app.packageManager).apply {
            // The activity and its MAIN/LAUNCHER filter make the player's package resolvable as an
            // installed app.
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        assertTrue(MediaPlayerLauncher.openWithPlaylistId(app, "pl1"))
        val playlist = shadowOf(app).nextStartedActivity
        // The started intent names the player's MainActivity directly.
        assertEquals(main, playlist.component)
        assertEquals("pl1", playlist.getStringExtra(MediaPlayerLauncher.EXTRA_PLAYLIST_ID))

        assertTrue(MediaPlayerLauncher.openWithStreamUrl(app, "https://chat.example/s.mp3"))
        val stream = shadowOf(app).nextStartedActivity
        assertEquals("https://chat.example/s.mp3", stream.getStringExtra(MediaPlayerLauncher.EXTRA_STREAM_URL))
        // The launch comes from an application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(stream.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
