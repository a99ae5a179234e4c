/*
 * Checks how NotificationHelper manages Android notification channels. Message and group channels
 * carry a version suffix in their id, and a new sound setting replaces them with the next version.
 * A contact with its own settings gets a channel of its own, which goes away again when the
 * settings are back to the defaults. ids reads the current channel ids from the system
 * NotificationManager, filtered by prefix.
 */
package com.pellavio.app.background

import android.app.NotificationManager
import com.pellavio.app.ContactNotificationPrefs
import com.pellavio.app.ContactNotificationSettings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    private val server = MockWebServer()
    private val g = TestGraph(server)
    private val nm = g.context.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        g.db.close()
        server.shutdown()
    }

    /**
     * Several channel families exist side by side, so each check looks only at the ids with its
     * prefix.
     */
    private fun ids(prefix: String) = nm.notificationChannels.map { it.id }.filter { it.startsWith(prefix) }

    @Test
    fun newSoundGetsFreshMessageChannels() = runBlocking {
        // The first chat notification creates version 1 with the default sound.
        g.notificationHelper.showMessageNotification("alice", "Alice", null, "Hi")
        assertEquals(listOf("lethe_messages_v1"), ids("lethe_messages"))

        g.prefsRepository.setNotificationChannelSoundUri("content://media/external/audio/media/7")
        // An app cannot change a channel's sound once the channel exists, so the new sound comes
        // with new v2 ids and v1 is gone.
        g.notificationHelper.recreateMessageChannelsWithCurrentSound()
        assertEquals(listOf("lethe_messages_v2"), ids("lethe_messages"))
        // The group channel is recreated at the same version as the message channel.
        assertEquals(listOf("lethe_groups_v2"), ids("lethe_groups"))
        assertEquals("content://media/external/audio/media/7", nm.getNotificationChannel("lethe_messages_v2").sound.toString())
    }

    @Test
    fun contactChannelFollowsItsSettings() = runBlocking {
        val silent = ContactNotificationSettings(soundUri = ContactNotificationSettings.SOUND_NONE, vibration = "off")
        g.notificationHelper.applyContactNotificationSettings("alice", "Alice", silent)
        // The contact's channel id has a suffix after the prefix; single() fails unless exactly
        // one such channel exists.
        val channel = nm.getNotificationChannel(ids("lethe_contact_alice_").single())
        // SOUND_NONE gives a channel with no sound, and vibration "off" one that does not vibrate.
        assertNull(channel.sound)
        assertFalse(channel.shouldVibrate())
        assertEquals("Nachrichten von Alice", channel.name)
        // The settings are also stored and can be read back through ContactNotificationPrefs.
        assertEquals(silent, ContactNotificationPrefs.get(g.context, "alice"))

        // Back to defaults: the own channel goes and the general one applies again.
        g.notificationHelper.applyContactNotificationSettings("alice", "Alice", ContactNotificationSettings())
        assertTrue(ids("lethe_contact_alice_").isEmpty())
    }
}
