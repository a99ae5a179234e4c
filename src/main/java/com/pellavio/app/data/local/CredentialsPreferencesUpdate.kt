/*
 * Suspend transform that writes the given number under FAKE_NUMBER and the remember flag under
 * REMEMBER_ME into MutablePreferences.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class CredentialsPreferencesUpdate(
    private val repository: UserPreferencesRepository,
    private val num: String,
    private val remember: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[repository.FAKE_NUMBER] = num
        // Each invocation writes both keys and overwrites any earlier values.
        preferences[repository.REMEMBER_ME] = remember   }
}
