package com.pellavio.app.data.local

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profile slots: each account that logged in on this device gets a slot named after its login
 * number ([sanitize]). The active slot selects the database file and the per-profile settings, so
 * it is read at process start and a switch restarts the process. The registry of saved accounts
 * feeds the account switcher.
 *
 * Writes use commit(), because a switch kills the process right after them.
 */
object ProfileManager {
    private const val PREFS = "profile_manager"
    private const val KEY_ACTIVE_PROFILE = "active_profile"
    private const val KEY_ORIGINAL_FAKE_NUMBER = "original_fake_number"
    private const val KEY_PENDING_RESTART = "pending_restart"
    private const val KEY_SAVED_ACCOUNTS = "saved_accounts"

    /** One account in the switcher, stored under its slot [profileKey]. */
    data class SavedAccount(
        val profileKey: String,
        val fakeNumber: String,
        val userId: String,
        val displayName: String,
        val profileImageUrl: String?,
        val lastLoginAt: Long,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Slot name for a login number, usable in file names: "+" and whitespace are dropped and any
     * other character that is not a letter or digit becomes "_". "+49 151 234" gives "49151234".
     */
    fun sanitize(fakeNumber: String): String =
        fakeNumber.trim()
            .replace(Regex("[+\\s]"), "")
            .replace(Regex("[^A-Za-z0-9]"), "_")

    /** Slot of the active profile, or "" before the first login. */
    fun getActiveProfile(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_PROFILE, "") ?: ""

    /** Makes the slot of [fakeNumber] active and remembers the number as typed. */
    fun setActiveProfile(context: Context, fakeNumber: String) {
        prefs(context).edit()
            .putString(KEY_ACTIVE_PROFILE, sanitize(fakeNumber))
            .putString(KEY_ORIGINAL_FAKE_NUMBER, fakeNumber)
            .commit()
    }

    /** Login number of the active profile as it was typed, or "" if none is known. */
    fun getOriginalFakeNumber(context: Context): String =
        prefs(context).getString(KEY_ORIGINAL_FAKE_NUMBER, "") ?: ""

    /** Notes that the process is restarted for a profile switch. */
    fun markPendingRestart(context: Context) {
        prefs(context).edit().putBoolean(KEY_PENDING_RESTART, true).commit()
    }

    /** Saved accounts, the most recently used first. An unreadable registry reads as empty. */
    fun getSavedAccounts(context: Context): List<SavedAccount> {
        val raw = prefs(context).getString(KEY_SAVED_ACCOUNTS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                SavedAccount(
                    profileKey = o.getString("profileKey"),
                    fakeNumber = o.optString("fakeNumber"),
                    userId = o.optString("userId"),
                    displayName = o.optString("displayName"),
                    profileImageUrl = if (o.isNull("profileImageUrl")) null else o.optString("profileImageUrl"),
                    lastLoginAt = o.optLong("lastLoginAt"),
                )
            }.sortedByDescending { it.lastLoginAt }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Adds the account, or replaces the entry with the same [SavedAccount.profileKey]. */
    fun saveAccountToRegistry(context: Context, account: SavedAccount) {
        writeAccounts(context, getSavedAccounts(context).filter { it.profileKey != account.profileKey } + account)
    }

    /** Removes the entry of this slot; unknown slots are ignored. */
    fun removeSavedAccount(context: Context, profileKey: String) {
        writeAccounts(context, getSavedAccounts(context).filter { it.profileKey != profileKey })
    }

    private fun writeAccounts(context: Context, accounts: List<SavedAccount>) {
        val array = JSONArray()
        accounts.forEach { a ->
            array.put(
                JSONObject()
                    .put("profileKey", a.profileKey)
                    .put("fakeNumber", a.fakeNumber)
                    .put("userId", a.userId)
                    .put("displayName", a.displayName)
                    .put("profileImageUrl", a.profileImageUrl ?: JSONObject.NULL)
                    .put("lastLoginAt", a.lastLoginAt)
            )
        }
        prefs(context).edit().putString(KEY_SAVED_ACCOUNTS, array.toString()).commit()
    }
}
