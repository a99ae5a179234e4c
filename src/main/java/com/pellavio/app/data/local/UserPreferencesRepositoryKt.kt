/*
 * Declares the app-wide Preferences DataStore as a Context extension property.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate stores its data in a file under this name, so a different name would leave the
 * stored values behind.
 */
internal val Context.globalDataStore: DataStore<Preferences> by preferencesDataStore(name = "securechat_global_credentials")
