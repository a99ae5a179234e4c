/*
 * Stores notification settings per contact as Gson JSON in a private SharedPreferences file, keyed
 * by contact id. get always returns an instance, falling back to defaults, and save keeps only
 * non-default settings.
 */
package com.pellavio.app

import android.content.Context
import com.google.gson.Gson

object ContactNotificationPrefs {

    private const val PREFS = "lethe_contact_notif"
    private val gson = Gson()

    fun get(context: Context, contactId: String): ContactNotificationSettings {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(contactId, null) ?: return ContactNotificationSettings()
        // Malformed JSON or a null parse result yields defaults instead of propagating an
        // exception.
        return try {
            gson.fromJson(json, ContactNotificationSettings::class.java) ?: ContactNotificationSettings()
        } catch (_: Exception) {
            ContactNotificationSettings()
        }
    }

    fun save(context: Context, contactId: String, settings: ContactNotificationSettings) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Data class equality lets default settings remove the key, so a missing entry and a
        // default one read back identically.
        if (settings == ContactNotificationSettings()) {
            editor.remove(contactId)
        } else {
            editor.putString(contactId, gson.toJson(settings))
        }
        editor.apply()
    }
}
