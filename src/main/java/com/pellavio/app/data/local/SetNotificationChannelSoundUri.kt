/*
 * Inside a preferences edit, stores the notification channel sound URI under the repository's key,
 * or clears it.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setNotificationChannelSoundUri(
        uri: String?,
        repository: UserPreferencesRepository,
        preferences: MutablePreferences
    ) {
        if (uri != null) {
            preferences[repository.NOTIFICATION_CHANNEL_SOUND_URI] = uri
        } else {
            // A null uri deletes the key, so later reads find no stored value.
            preferences.remove(repository.NOTIFICATION_CHANNEL_SOUND_URI)
        }
    }
