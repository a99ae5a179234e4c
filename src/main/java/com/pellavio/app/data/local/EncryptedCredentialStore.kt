package com.pellavio.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Keeps the remembered login password apart from the settings DataStore, in app-private
 * preferences encrypted with a key of the Android Keystore (left out of backups, whose copy the
 * key could not read). It holds one password for the device: the one of the account that logged
 * in last with "remember me".
 */
class EncryptedCredentialStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext, PREFS,
        MasterKey.Builder(context.applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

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
