/*
 * Checks how ContactNotificationPrefs stores per-user settings in the "lethe_contact_notif"
 * preferences, keyed by user id. Non-default settings read back equal, and saving the defaults
 * removes the key altogether. A value that cannot be parsed reads back as the default settings.
 */
package com.pellavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactNotificationPrefsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the preferences again instead of holding one instance.
     */
    private val store get() = context.getSharedPreferences("lethe_contact_notif", Context.MODE_PRIVATE)

    @Test
    fun customSettingsRoundTripAndDefaultsLeaveNoEntry() {
        val muted = ContactNotificationSettings(muteUntil = ContactNotificationSettings.MUTE_FOREVER, soundUri = ContactNotificationSettings.SOUND_NONE)
        ContactNotificationPrefs.save(context, "u1", muted)
        assertEquals(muted, ContactNotificationPrefs.get(context, "u1"))
        assertTrue(ContactNotificationPrefs.get(context, "u1").isMuted())
        assertTrue(ContactNotificationPrefs.get(context, "u1").hasCustomMessageChannel)

        ContactNotificationPrefs.save(context, "u1", ContactNotificationSettings())
        // Checks the raw store, because get would return defaults whether or not an entry was left
        // behind.
        assertFalse(store.contains("u1"))
        assertFalse(ContactNotificationPrefs.get(context, "u1").isMuted())
    }

    @Test
    fun corruptEntryFallsBackToDefaults() {
        // Written straight into the store, around save, to plant a value that cannot be parsed.
        store.edit().putString("u2", "{not json").commit()
        assertEquals(ContactNotificationSettings(), ContactNotificationPrefs.get(context, "u2"))
    }
}
