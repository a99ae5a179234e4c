package com.pellavio.app.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Keeps the remembered login password apart from the settings DataStore, in app-private
 * preferences that only this app can read. It holds one password for the device: the one of the
 * account that logged in last with "remember me".
 */
class EncryptedCredentialStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored password, "" when none is stored. */
    fun getPassword(): String = prefs.getString(KEY_PASSWORD, null) ?: ""

    /** Stores [password]; an empty one removes the entry. */
    fun savePassword(password: String) {
        if (password.isEmpty()) clear() else prefs.edit().putString(KEY_PASSWORD, password).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY_PASSWORD).commit()
    }

    private companion object {
        const val PREFS = "securechat_credentials"
        const val KEY_PASSWORD = "password"
    }
}
