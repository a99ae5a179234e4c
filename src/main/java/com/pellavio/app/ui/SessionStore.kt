package com.pellavio.app.ui

import android.content.Context
import com.google.gson.Gson
import com.pellavio.app.data.crypto.CryptoManager

/**
 * Sitzungsspeicher: legt die [AuthModels] des Logins mit dem Login-Passwort verschlüsselt
 * (PBKDF2 + AES-GCM) in den app-privaten Prefs ab.
 */
class SessionStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun save(password: String, auth: AuthModels) {
        val envelope = CryptoManager.sealWithPassword(password, gson.toJson(auth).toByteArray(Charsets.UTF_8))
        prefs.edit().putString(KEY_SESSION, envelope).apply()
    }

    private companion object {
        const val PREFS_NAME = "lethe_session_store"
        const val KEY_SESSION = "session"
    }
}
