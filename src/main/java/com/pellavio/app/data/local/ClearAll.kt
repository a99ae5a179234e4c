/*
 * Empties all keys from a DataStore MutablePreferences being edited.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.clearAll() {
        clear()
    }
