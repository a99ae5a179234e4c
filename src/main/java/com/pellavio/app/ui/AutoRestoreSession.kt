/*
 * Restores a session at startup from a stored user id by loading the account from the backend. The
 * account is saved to the local database and published as the current user. The active profile is
 * then recorded in the account registry, and the ECDH key pair is set up and uploaded when needed.
 * Finally the socket, online status and background loads are started. The whole body runs inside
 * one try, so an exception stops the remaining steps, but the stored token is kept.
 */
package com.pellavio.app.ui

import android.os.PowerManager

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Auto-Restore der Session aus dem TokenManager.
 */
internal suspend fun MainViewModel.autoRestoreSession() {
        try {
            // With no stored user id the function returns before any network call and changes
            // nothing; the token itself is not checked here.
            val storedId = tokenManager.getUserId() ?: return
            // fakeNumber sicherstellen: wenn keine Original-Nummer gesetzt ist, das aktive Profil aus ProfileManager holen
            val effectiveFake = ProfileManager.getOriginalFakeNumber(context)
                .ifEmpty { ProfileManager.getActiveProfile(context) }
            // profileName is the original fake number, or the active profile key when that is
            // empty; it is used for both the stored user and the registry entry.
            val profileName = effectiveFake

            // Live Backend-Daten laden
            val response = apiService.getMe()
            // An unsuccessful response (other than a server error) or missing body clears the stored
            // token, while an exception is only logged and keeps it.
            if (response.isSuccessful && response.body() != null) {
                val me = response.body()!!
                // A null isPhoneVerified counts as not verified, which later forces the OTP
                // screen.
                val isOtpDone = me.isPhoneVerified == true

                // The user is built from the server response; a missing token or public key
                // becomes an empty string, and the image URL is made absolute.
                val user = UserEntity(
                    userId = storedId,
                    fakeNumber = profileName,
                    name = me.name ?: "",
                    authToken = tokenManager.getToken() ?: "",
                    publicKey = me.publicKey ?: "",
                    isAdmin = me.isAdmin,
                    isModerator = me.isModerator,
                    isCreator = me.isCreator,
                    styx = me.styx,
                    ageVerified = me.ageVerified,
                    is18Verified = me.is18Verified,
                    profileImageUrl = me.profileImageUrl?.let { toAbsoluteUrl(it) },
                    info = me.info,
                    links = me.links,
                    statusPermitted = me.statusPermitted,
                    isPhoneVerified = isOtpDone,
                    instagram = me.instagram,
                    tiktok = me.tiktok,
                    youtube = me.youtube,
                    isVerified = me.isVerified
                )
                userDao.insertUser(user)
                // The user must be published here before the key step, because the migration below
                // copies from _currentUser.value.
                _currentUser.value = user

                // Profil im Registry sicherstellen.
                // Profil-Label fuer Registry aus ProfileManager holen
                val activeProfile = ProfileManager.getActiveProfile(context)
                // The registry update is skipped entirely when no active profile is set.
                if (activeProfile.isNotEmpty()) {
                    // The display name falls back to the profile name when the server name is
                    // blank, for example name "" with profile "p1" gives "p1".
                    val phoneStr = user.name.ifBlank { profileName }
                    ProfileManager.saveAccountToRegistry(
                        context,
                        ProfileManager.SavedAccount(
                            profileKey = activeProfile,
                            fakeNumber = profileName,
                            userId = storedId,
                            displayName = phoneStr,
                            profileImageUrl = user.profileImageUrl,
                            lastLoginAt = System.currentTimeMillis()
                        )
                    )
                    // The list is reloaded so that it includes the entry just written.
                    loadSavedAccounts()
                }

                // Iris-Token registrieren
                registerIrisToken()

                // Pending Einladung einlösen
                redeemPendingInvite()

                // ECDH-Key holen bzw. generieren.
                //   - Mit dem gespeicherten privateKey recovern
                //   - Hochladen, wenn der Server-Key fehlt/kurz ist oder vom lokalen Public-Key abweicht.
                try {
                    val softPrivKey = user.privateKey
                    // Key setup runs on the IO dispatcher and returns the public key to compare
                    // against the server copy.
                    val ecdhPubKey = withContext(Dispatchers.IO) {
                        ensureEcdhKeyPair(softPrivKey, user.publicKey)
                    }
                    // Exportierten Soft-Private-Key speichern, wenn er vom gespeicherten abweicht.
                    val exported = CryptoManager.exportSoftPrivateKey()
                    // A null export leaves the stored user untouched; only a differing exported
                    // key triggers a rewrite.
                    if (exported != null && exported != softPrivKey) {
                        // The copy starts from the current value so that changes made since it was
                        // published are kept, falling back to the local user.
                        val migratedUser = (_currentUser.value ?: user).copy(privateKey = exported)
                        userDao.insertUser(migratedUser)
                        _currentUser.value = migratedUser
                    }
                    // A server key of 100 characters or fewer is uploaded even when it equals the
                    // local key; a longer key is uploaded only when it differs.
                    if (user.publicKey.length <= 100 || user.publicKey != ecdhPubKey) {
                        // Legacy/leerer Server-Key oder abweichender Public-Key: hochladen.
                        viewModelScope.launch(Dispatchers.IO) {
                            uploadEcdhKey(ecdhPubKey)
                        }
                    }
                    Timber.tag("LETHE_E2EE").i("ECDH-Key bereit (Auto-Restore, phoneVerified=$isOtpDone)")
                } catch (e: Exception) {
                    // Catching here keeps a key failure from skipping the socket connection and
                    // the background loads.
                    Timber.tag("LETHE_E2EE").e("ECDH-Key Setup (Auto-Restore) fehlgeschlagen: ${e.message}")
                }

                // WebSocket verbinden
                connectWebSocketAndListen()

                // Online-Status setzen — Foreground strikt an echten App-Foreground binden
                val pm = context.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
                val deviceInteractive = pm.isInteractive
                // The user is marked online only if both flags hold; an app in the foreground with
                // the screen off is reported offline.
                updateOnlineStatus(_isAppInForeground.value && deviceInteractive)

                // Hintergrunddaten laden
                loadContacts()
                loadBlockedUsers()
                loadLinkedDevices()
                loadEnrolledDevices()
                loadGroups()
                loadPendingContactRequests()
                schedulePendingContactsCheck()
                startBackgroundWork()
                startProfileImageRefreshLoop()
                loadMyNearbyProfileForTracking()
                loadFamilyStatus() // Kinderkonten: eigene Berechtigungen wie nach dem Login
                loadUmkFromPrefs()

                // Wenn Telefon nicht verifiziert: OTP-Screen erzwingen
                if (!isOtpDone) {
                    // This is set only after all loads have started, so the session is restored
                    // even while verification is pending.
                    _requirePhoneVerification.value = true
                    Timber.tag("LETHE_E2EE").i("Auto-Restore: Telefon noch nicht verifiziert → OTP-Screen")
                }

                Timber.tag("MainViewModel").i("Auto-Restore erfolgreich für Profil: $profileName")
            } else {
                // Server errors keep the token so that a temporary outage does not log the user
                // out.
                if (response.code() in 500..599) {
                    Timber.tag("MainViewModel").w("Auto-Restore fehlgeschlagen (Serverfehler ${response.code()}), Token behalten")
                } else {
                    // Token ungültig → löschen
                    tokenManager.clearToken()
                    Timber.tag("MainViewModel").w("Auto-Restore fehlgeschlagen, Token gelöscht")
                }
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e(e, "Auto-Restore Exception")
        }
}
