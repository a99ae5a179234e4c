package com.pellavio.app.data.local

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Falls back to empty preferences when the DataStore file cannot be read; other errors are rethrown.
internal class UserPreferencesErrorHandler :
    suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Preferences>,
        e: Throwable,
    ) {
        // Emitting empty preferences makes every key lookup return null and fall to its default;
        // non-IO errors, including cancellation, still propagate.
        if (e is IOException) {
            Log.e("UserPrefs", "Kritischer Fehler beim Lesen der DataStore-Datei.", e)
            val emptyPrefs = emptyPreferences()
            collector.emit(emptyPrefs)
        } else {
            throw e
        }   }
}
