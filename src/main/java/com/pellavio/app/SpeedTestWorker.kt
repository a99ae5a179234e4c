/*
 * Gives each Context access to one Preferences DataStore stored under the name upload_speed_test.
 */
package com.pellavio.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate builds the store once per process, so every Context reads and writes the same
 * instance.
 */
internal val Context.speedTestDataStore: DataStore<Preferences> by
        preferencesDataStore(name = "upload_speed_test")
