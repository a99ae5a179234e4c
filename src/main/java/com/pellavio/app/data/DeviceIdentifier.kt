package com.pellavio.app.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Stable fingerprint of this installation, sent with logins so the server can tell a known device
 * from a new one. It hashes the Android id, the device model and a random id created on first
 * use, so it stays the same across app starts and changes after a reinstall or data wipe.
 */
object DeviceIdentifier {
    private const val PREFS = "device_identifier"
    private const val KEY_INSTALL_ID = "install_id"

    /** 64 hex characters (SHA-256). */
    @SuppressLint("HardwareIds")
    fun getFingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val source = listOf(androidId, Build.MANUFACTURER, Build.MODEL, installId(context)).joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    private fun installId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, id).commit()
        return id
    }
}
