package com.pellavio.app.data.crypto

import android.content.Context
import android.content.SharedPreferences

/**
 * Soft-Keystore: hält die eigenen Schlüsselpaare (ECDH und Signatur) als Base64-Strings in den
 * app-privaten SharedPreferences. Ersetzt den Android Keystore, dessen Schlüssel sich weder
 * exportieren noch auf ein neues Gerät mitnehmen lassen.
 */
internal class SoftKeyStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(name: String): String? = prefs.getString(name, null)?.takeIf { it.isNotBlank() }

    /** commit() statt apply(): ein Schlüssel muss auf der Platte liegen, bevor er benutzt wird. */
    fun put(vararg entries: Pair<String, String?>) {
        val editor = prefs.edit()
        entries.forEach { (name, value) -> if (value == null) editor.remove(name) else editor.putString(name, value) }
        editor.commit()
    }

    companion object {
        const val PREFS_NAME = "lethe_soft_keystore"
        const val ECDH_PRIVATE = "ecdh_private"
        const val ECDH_PUBLIC = "ecdh_public"
        const val SIGNING_PRIVATE = "signing_private"
        const val SIGNING_PUBLIC = "signing_public"
    }
}
