/*
 * Checks that TokenManager keeps tokens per profile slot apart from the active session, so that
 * clearing the session or a slot affects only that place. It also covers the iris token and the
 * session-expired event. ProfileManager is checked for turning numbers into slot keys and database
 * names and for keeping one registry entry per slot.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pellavio.app.data.network.TokenManager
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenAndProfileTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun profileTokensOutliveLogoutAndSwitchAccounts() = runBlocking {
        val tokens = TokenManager(context)
        // The third argument names a slot; the token is stored for that slot as well as made
        // active.
        tokens.saveToken("t-a", "ua", "491")
        tokens.saveToken("t-b", "ub", "492")
        tokens.saveToken("t-b2", "ub") // without a slot only the active session changes
        assertEquals("t-b2" to "ub", tokens.getToken() to tokens.userId)

        // Clears only the active session; the slot tokens remain, so they can be activated again.
        tokens.clearToken()
        assertFalse(tokens.hasToken())
        assertTrue(tokens.activateProfileToken("491"))
        assertEquals("t-a" to "ua", tokens.getToken() to tokens.getUserId())
        assertTrue(tokens.activateProfileToken("492"))
        // Slot 492 still holds t-b, because the save without a slot did not touch it.
        assertEquals("t-b", tokens.getToken())

        tokens.clearProfileToken("491")
        // Activating a cleared slot fails and leaves the active token as it was.
        assertFalse(tokens.activateProfileToken("491"))
        assertEquals("t-b", tokens.getToken())

        tokens.saveIrisToken("iris", "ub")
        assertEquals("iris" to "ub", tokens.getIrisToken() to tokens.irisTokenOwnerId)
        tokens.clearIrisToken()
        assertNull(tokens.getIrisToken())

        val expired = async { tokens.sessionExpiredEvent.first() }
        // Lets the collector subscribe before the event fires; the await then completes only if
        // the event reached it.
        yield()
        tokens.notifySessionExpired()
        expired.await()
    }

    @Test
    fun slotsAreSanitizedNumbersAndTheRegistryKeepsOneEntryPerSlot() {
        // Spaces and '+' are dropped and '.' becomes '_'.
        assertEquals("49151234", ProfileManager.sanitize(" +49 151 234 "))
        assertEquals("max_m", ProfileManager.sanitize("max.m"))
        // With no active profile the key is empty and the default database name is used.
        assertEquals("", ProfileManager.getActiveProfile(context))
        assertEquals("secure_chat_default", AppDatabase.databaseName(context))

        ProfileManager.setActiveProfile(context, "+49 151")
        assertEquals("49151", ProfileManager.getActiveProfile(context))
        assertEquals("+49 151", ProfileManager.getOriginalFakeNumber(context))
        // The database name is secure_chat_ plus the sanitized slot, while the original spelling
        // is kept separately.
        assertEquals("secure_chat_49151", AppDatabase.databaseName(context))

        ProfileManager.saveAccountToRegistry(context, ProfileManager.SavedAccount("49151", "+49 151", "u1", "Ann", null, 1))
        ProfileManager.saveAccountToRegistry(context, ProfileManager.SavedAccount("49152", "+49 152", "u2", "Bo", "https://img", 2))
        // Same profile key as the first entry: the later save replaces it, so two accounts remain.
        ProfileManager.saveAccountToRegistry(context, ProfileManager.SavedAccount("49151", "+49 151", "u1", "Anna", null, 3))
        val accounts = ProfileManager.getSavedAccounts(context)
        assertEquals(listOf("Anna", "Bo"), accounts.map { it.displayName })
        assertEquals("https://img", accounts[1].profileImageUrl)
        // Removes by profile key; the other account stays.
        ProfileManager.removeSavedAccount(context, "49151")
        assertEquals(listOf("49152"), ProfileManager.getSavedAccounts(context).map { it.profileKey })

    }
}
