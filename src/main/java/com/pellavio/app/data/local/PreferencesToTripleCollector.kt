/*
 * Converts each Preferences snapshot into one credentials Triple and forwards it to the wrapped
 * collector.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits the login credentials held in a [Preferences] snapshot. */
class PreferencesToTripleCollector(
    private val collector: FlowCollector<Triple<String, String, Boolean>>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The password comes from the credential store on each emit, not from the snapshot; unset
        // keys become an empty string and false.
        collector.emit(Triple(
            value[repository.FAKE_NUMBER] ?: "",
            repository.encryptedCredentialStore.getPassword(),
            value[repository.REMEMBER_ME] ?: false,
        ))
    }
}
