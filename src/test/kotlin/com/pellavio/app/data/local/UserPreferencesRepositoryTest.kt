/*
 * Drives UserPreferencesRepository over per-profile DataStore settings: defaults, updates,
 * fallbacks for bad stored values and onboarding steps. It also covers credentials held through
 * EncryptedCredentialStore. Each repository() call builds a fresh repository over the same files,
 * so what one writes a later one must read back. The active profile is set before a repository is
 * built, because settings belong to that slot.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.data.crypto.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun repository(): UserPreferencesRepository {
        // Must run before EncryptedCredentialStore is created on the next line. Its data lives in
        // a file under dataDir, so repositories built later see the same keys.
        AndroidKeyStoreStandIn.install(File(context.dataDir, "android_keystore.properties"))
        return UserPreferencesRepository(context, EncryptedCredentialStore(context))
    }

    @Test
    fun settingsRoundTripWithDefaultsAndFallbacks() = runBlocking {
        // "+49 1" sanitizes to slot 491, whose settings start empty.
        ProfileManager.setActiveProfile(context, "+49 1")
        val repo = repository()
        assertEquals(UserPreferences(), repo.getUserPreferencesFlow().first())

        repo.updateThemeMode(ThemeMode.DARK)
        repo.updateBubbleColor(0x11223344)
        repo.setShowOnlineStatus(false)
        repo.setChatBackupEnabled(true)
        repo.setLastBackupUrlFetchMs(42L)
        repo.setP2pContactEnabled("u1", false)
        repo.setP2pContactEnabled("u2", false)
        // u1 is switched off and on again, so only u2 stays in the disabled set.
        repo.setP2pContactEnabled("u1", true)
        repo.updateChatBackgroundUri("content://bg")
        // Setting null clears the background to "" rather than leaving the old URI.
        repo.updateChatBackgroundUri(null)
        repo.setNotificationChannelSoundUri("content://s")
        assertEquals(1, repo.incrementNearbyQuestionsSent())
        // The counter starts at 0 and each call returns the new value.
        assertEquals(2, repo.incrementNearbyQuestionsSent())

        val prefs = repo.userPreferencesFlow.first()
        assertEquals(ThemeMode.DARK, prefs.themeMode)
        // The second bubble colour follows the first until it is set itself.
        assertEquals(0x11223344, prefs.bubbleColor2)
        assertFalse(prefs.showOnlineStatus)
        assertTrue(prefs.chatBackupEnabled)
        assertEquals(42L, prefs.lastBackupUrlFetchMs)
        assertEquals(setOf("u2"), prefs.p2pDisabledContacts)
        assertEquals("", prefs.chatBackgroundUri)
        assertEquals("content://s", prefs.notificationChannelSoundUri)

        // An unknown stored theme name falls back instead of failing the flow.
        profileDataStore(context, ProfileManager.getActiveProfile(context)).edit { it[repo.THEME_MODE] = "dark" }
        // Enum names match case-sensitively: "dark" is not DARK, so the flow falls back to SYSTEM
        // instead of throwing.
        assertEquals(ThemeMode.SYSTEM, repo.getUserPreferencesFlow().first().themeMode)

        repo.markOnboardingStepComplete("chats")
        repo.markOnboardingStepComplete("calls")
        assertEquals(setOf("chats", "calls"), repo.completedOnboardingStepsFlow.first())
        repo.resetOnboarding()
        assertEquals(emptySet<String>(), repo.completedOnboardingStepsFlow.first())

        // Settings belong to the profile slot; another slot starts from the defaults.
        ProfileManager.setActiveProfile(context, "+49 2")
        // A fresh repository for slot 492 sees none of slot 491's changes.
        assertEquals(UserPreferences(), repository().getUserPreferencesFlow().first())
    }

    @Test
    fun credentialsKeepThePasswordOnlyWithRememberMe() = runBlocking {
        val repo = repository()
        repo.updateCredentials("+491", "secret", remember = true)
        assertEquals(Triple("+491", "secret", true), repo.credentialsFlow.first())
        val prefs = repo.getUserPreferencesFlow().first()
        // With updateProfile at its default, the profile's own settings get the number and
        // password too.
        assertEquals("+491" to "secret", prefs.fakeNumber to prefs.password)

        // A login into another slot updates the device-wide values but not this profile.
        repo.updateCredentials("+492", "other", remember = false, updateProfile = false)
        // Without remember the password comes back empty.
        assertEquals(Triple("+492", "", false), repo.credentialsFlow.first())
        assertEquals("+491", repo.getUserPreferencesFlow().first().fakeNumber)

        repo.setMixedContactListEnabled(true)
        assertTrue(repo.getMixedContactListFlow().first())
        assertFalse(repo.getMonitorAllAccountsFlow().first())
    }

    @Test
    fun rememberedPasswordIsReadBackButNotStoredAsPlainText() = runBlocking {
        val repo = repository()
        repo.updateCredentials("+491", "Sonnenschein!2026", remember = true)
        // A new repository reads the password back, so it is stored and not only held in memory.
        assertEquals("Sonnenschein!2026", repository().credentialsFlow.first().second)
        val files = File(context.dataDir, "shared_prefs").listFiles().orEmpty()
        // Guards against a vacuous pass: if no prefs file existed, the check below would prove
        // nothing.
        assertTrue(files.isNotEmpty())
        // Every shared_prefs file is read as raw text, so a plain copy of the password anywhere
        // would fail the test.
        assertFalse(files.any { it.readText().contains("Sonnenschein!2026") })
    }
}
