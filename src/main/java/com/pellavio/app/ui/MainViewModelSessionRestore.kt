package com.pellavio.app.ui

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Restores the session on app start.
 *
 * Checks the locally stored user against the token user and wipes the local
 * profile data on a mismatch. With a local user the token and the account
 * registry are refreshed, the ECDH key is set up, the WebSocket is connected,
 * data is loaded and the profile is synced with the server. Without a local
 * user the session is auto-restored from the token or an auto-login is started.
 */

internal suspend fun MainViewModel.restoreSession() {
        try {
            // Profil-Integritätscheck und DB-Bereinigung vor dem Setzen von _currentUser
            var localUser = userDao.getCurrentUser()
            
            // Integritätsprüfung nur wenn sowohl lokaler User als auch Token vorhanden sind
            if (localUser != null && tokenManager.hasToken()) {
                // Only runs when both a local user and a token exist. On a user ID mismatch every
                // profile table is wiped before _currentUser is set, so the UI never shows another
                // account's data. The token is kept, so the token-only branch below then
                // auto-restores.
                if (localUser.userId != tokenManager.getUserId()) {
                    Timber.tag("MainViewModel").w("Profil-Integritätscheck fehlgeschlagen: lokaler User ${localUser.userId} ≠ Token-User ${tokenManager.getUserId()} – bereinige Profil-DB und synchronisiere neu")
                    userDao.clearUser()
                    contactDao.clearAll()
                    messageDao.clearAll()
                    groupDao.clearAll()
                    groupSenderKeyDao.clearAll()
                    statusDao.clearAll()
                    pollDao.clearAll()
                    localUser = null
                }
            }
            _currentUser.value = localUser

            if (localUser != null) {
                Timber.tag("MainViewModel").d("Sitzung wiederhergestellt für User ID: ${localUser.userId}")

                // Token für das aktive Profil setzen
                val currentProfile = ProfileManager.getActiveProfile(context)
                // An empty profile name is passed as null.
                tokenManager.saveToken(
                    localUser.authToken,
                    localUser.userId,
                    currentProfile.ifEmpty { null }
                )

                // Gespeichertes Konto in der Registry auffrischen (Wiedereintritt)
                if (currentProfile.isNotEmpty()) {
                    // Falls back to the local user's number when no original number is stored.
                    val actualFakeNumber = ProfileManager.getOriginalFakeNumber(context).ifEmpty { localUser.fakeNumber }
                    ProfileManager.saveAccountToRegistry(
                        context,
                        ProfileManager.SavedAccount(
                            profileKey = currentProfile,
                            fakeNumber = actualFakeNumber,
                            userId = localUser.userId,
                            displayName = localUser.name.ifBlank { localUser.fakeNumber },
                            profileImageUrl = localUser.profileImageUrl,
                            lastLoginAt = System.currentTimeMillis()
                        )
                    )
                    loadSavedAccounts()
                }

                // Iris-Token registrieren
                registerIrisToken()

                // ECDH-Key Setup: Public Key ermitteln und Soft-Private-Key im Profil sichern
                try {
                    val ecdhPub = withContext(Dispatchers.IO) {
                        ecdhPubKey(localUser)
                    }
                    val softKeyBackup = CryptoManager.exportSoftPrivateKey()
                    // The exported key is written only when it differs from the stored one, which
                    // avoids a database write on every start.
                    if (softKeyBackup != null && softKeyBackup != localUser.privateKey) {
                        val updated = localUser.copy(privateKey = softKeyBackup)
                        userDao.insertUser(updated)
                        _currentUser.value = updated
                    }
                    // Asynchrone Verifikation, wenn der lokale Public Key nicht dem ECDH-Key entspricht
                    if (localUser.publicKey.length <= 100 || ecdhPub != localUser.publicKey) {
                        // Runs without being awaited when the stored public key is 100 characters
                        // or shorter or differs from the ECDH key, so the restore is not held up
                        // by it.
                        viewModelScope.launch(Dispatchers.IO) {
                            verifyEcdhPublicKey(ecdhPub)
                        }
                    }
                    Timber.tag("LETHE_E2EE")
                        .i("ECDH-Key bereit (Session-Restore)")
                } catch (e: Exception) {
                    // A failed key setup is only logged; the WebSocket connection and data loading
                    // still run.
                    Timber.tag("LETHE_E2EE")
                        .e("ECDH-Key Setup (Session-Restore) fehlgeschlagen: ${e.message}")
                }

                // Stored UMKs and conversation keys, as the auto-restore loads them; then the sibling device's keys
                loadUmkFromPrefs()
                viewModelScope.launch { maybePerformStartupKeySync(localUser.userId, context.getSharedPreferences("lethe_key_sync", Context.MODE_PRIVATE), System.currentTimeMillis()) }

                // WebSocket-Verbindung herstellen
                connectWebSocketAndListen()
                
                // Online-Status: App im Vordergrund und Bildschirm aktiv
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The user counts as online only while the app is in the foreground and the screen
                // is interactive.
                updateOnlineStatus(_isAppInForeground.value && powerManager.isInteractive)

                // Daten laden
                loadContacts()
                loadLinkedDevices()
                loadGroups()
                loadPendingContactRequests()
                schedulePendingContactsCheck()
                startBackgroundWork()
                loadFamilyStatus() // Kinderkonten: eigene Berechtigungen wie nach dem Login
                loadAnimationState()
                loadPinnedItems()
                loadScheduledMessages()
                startProfileImageRefreshLoop() // Periodische Profilbild-Aktualisierung
                fetchOnionAddressFromServer() // Tor-Onion-Adresse beim Start abrufen
                
                // Profil mit dem Server abgleichen
                try {
                    val meResponse = apiService.getMe()
                    if (meResponse.isSuccessful) {
                        // A successful response with an empty body throws here; the catch below
                        // then keeps the local data already set.
                        val me = meResponse.body()!!
                        val phoneVerifiedFromServer = me.isPhoneVerified
                        // Starts from _currentUser rather than localUser so a private key stored
                        // by the ECDH step above is not overwritten. Nullable server fields fall
                        // back to local values, while the role flags, verification flags and styx
                        // always take the server value.
                        val mergedUser = (_currentUser.value ?: localUser).copy(
                            name = me.name ?: localUser.name,
                            isAdmin = me.isAdmin,
                            isModerator = me.isModerator,
                            isCreator = me.isCreator,
                            styx = me.styx,
                            ageVerified = me.ageVerified,
                            is18Verified = me.is18Verified,
                            profileImageUrl = me.profileImageUrl?.let { toAbsoluteUrl(it) } ?: localUser.profileImageUrl,
                            info = me.info ?: localUser.info,
                            links = me.links ?: localUser.links,
                            isPhoneVerified = phoneVerifiedFromServer,
                            letheId = me.letheId ?: localUser.letheId,
                            instagram = me.instagram ?: localUser.instagram,
                            tiktok = me.tiktok ?: localUser.tiktok,
                            youtube = me.youtube ?: localUser.youtube
                        )
                        userDao.insertUser(mergedUser)
                        _currentUser.value = mergedUser
                        
                        // Prüfen, ob das Telefon verifiziert werden muss
                        if (!phoneVerifiedFromServer) {
                            // This is only ever set to true here; a verified response does not
                            // clear an earlier flag.
                            _requirePhoneVerification.value = true
                            Timber.tag("LETHE_E2EE").i("Session-Restore: Telefon nicht verifiziert → OTP-Screen")
                        }
                    }
                } catch (e: Exception) {
                    // /me fehlgeschlagen – lokale Daten sind bereits gesetzt
                }
                // Returning here keeps the token-only and auto-login paths from running for an
                // existing local user.
                return
            }

            // Token vorhanden, DB leer
            if (tokenManager.hasToken()) {
                // Reached with a token but no local user, including right after the mismatch wipe
                // above.
                Timber.tag("MainViewModel").d("Token vorhanden, DB leer → Auto-Restore nach Profil-Wechsel")
                autoRestoreSession()
                return
            }
            
            // Wenn keine Sitzung aktiv ist, prüfen ob Auto-Login aktiviert ist
            val savedPrefs = prefsRepository.getUserPreferencesFlow().first()
            // Auto-login needs the setting enabled and both a non-blank number and a non-blank
            // password.
            if (savedPrefs.autoLogin && savedPrefs.fakeNumber.isNotBlank() && savedPrefs.password.isNotBlank()) {
                Timber.tag("MainViewModel").d("Auto-Login gestartet für ${savedPrefs.fakeNumber}")
                login(savedPrefs.fakeNumber, savedPrefs.password, rememberMe = true, isAutoLogin = true)
            }
        } catch (e: Exception) {
            // Any uncaught failure stops the remaining steps and is only logged.
            Timber.tag("MainViewModel").e(e, "Fehler beim Wiederherstellen der Sitzung: ${e.message}")
        }
    
}
