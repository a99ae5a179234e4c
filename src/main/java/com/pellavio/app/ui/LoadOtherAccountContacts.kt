/*
 * Collects accepted, non-anonymous contacts from the local databases of every saved account except
 * the active one, reading each database file directly in read-only mode instead of going through a
 * DAO. For each remaining account the file name is built from its profile key, and a missing file
 * is skipped. Each row becomes a ForeignContactDisplay tagged with its source account. An account
 * whose database cannot be read is logged and passed over, so the other accounts still load. The
 * combined list replaces _otherAccountContacts once, after all accounts are done.
 */
package com.pellavio.app.ui

import android.database.sqlite.SQLiteDatabase
import com.pellavio.app.data.local.ProfileManager
import timber.log.Timber

// Liest die Kontakte aus den Datenbanken der anderen (nicht aktiven) gespeicherten Konten, ohne API-Upload
internal class LoadOtherAccountContacts(private val model: MainViewModel) {
    suspend fun run() {
        val activeProfile = ProfileManager.getActiveProfile(model.context)
        // Only accounts whose profileKey differs from the active profile remain, so the active
        // account's own contacts are never listed here.
        val others = ProfileManager.getSavedAccounts(model.context).filter { it.profileKey != activeProfile }
        val result = mutableListOf<MainViewModel.ForeignContactDisplay>()
        others.forEach { account ->
            val dbFile = model.context.getDatabasePath("secure_chat_" + account.profileKey)
            // Returning from the lambda moves on to the next account.
            if (!dbFile.exists()) return@forEach
            var db: SQLiteDatabase? = null
            try {
                // Opening read-only means this code cannot change another account's data.
                db = SQLiteDatabase.openDatabase(
                    dbFile.path, null, SQLiteDatabase.OPEN_READONLY
                )
                db.rawQuery(
                    "SELECT userId, username, customAlias, profileImageUrl, isVerified FROM contacts WHERE status = 'accepted' AND isAnonymous = 0",
                    null
                ).use { cursor ->
                    val userIdIdx = cursor.getColumnIndexOrThrow("userId")
                    val usernameIdx = cursor.getColumnIndexOrThrow("username")
                    val aliasIdx = cursor.getColumnIndexOrThrow("customAlias")
                    val imgIdx = cursor.getColumnIndexOrThrow("profileImageUrl")
                    val verifiedIdx = cursor.getColumnIndexOrThrow("isVerified")
                    while (cursor.moveToNext()) {
                        val rawAlias = cursor.getString(aliasIdx)
                        // Alias wins over username, for example a null alias with username "anna"
                        // gives "anna", and "?" is used when both are null.
                        val name = rawAlias ?: cursor.getString(usernameIdx) ?: "?"
                        result.add(
                            MainViewModel.ForeignContactDisplay(
                                userId = cursor.getString(userIdIdx),
                                displayName = name,
                                profileImageUrl = cursor.getString(imgIdx),
                                isVerified = cursor.getInt(verifiedIdx) != 0,
                                sourceProfileKey = account.profileKey,
                                sourceAccountDisplayName = account.displayName
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Rows already added for this account before the failure stay in the result.
                Timber.tag("MainViewModel").w("Gemischte Kontaktliste: ${account.profileKey} nicht lesbar: ${e.message}")
            } finally {
                // db is still null here when openDatabase itself threw.
                db?.close()
            }
        }
        // With no other accounts, or none readable, this publishes an empty list.
        model._otherAccountContacts.value = result
    }
}
