package com.pellavio.app.ui

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.local.ProfileManager
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.NewDeviceState
import com.pellavio.app.data.network.PhoneLoginRequest
import com.pellavio.app.data.network.TokenResponse
import com.pellavio.app.data.network.UserLoginRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class MainViewModel : ViewModel() {

    fun login(fakeNumber: String, password: String, remember: Boolean, autoLogin: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val loginFp = withContext(Dispatchers.IO) { DeviceFingerprint.get(context) }
                val response = if (fakeNumber.startsWith("+")) {
                    val phoneResponse = apiService.loginWithPhone(PhoneLoginRequest(fakeNumber, password, loginFp))
                    // Numbers starting with "+" try the phone endpoint first. Any unsuccessful
                    // response there falls back to the username login with the same credentials.
                    if (!phoneResponse.isSuccessful) apiService.login(UserLoginRequest(fakeNumber, password, loginFp)) else phoneResponse
                } else {
                    apiService.login(UserLoginRequest(fakeNumber, password, loginFp))
                }

                // HTTP 202 means new-device verification. Without a session token the flow cannot
                // continue, so only a message is shown.
                if (response.code() == 202) {
                    val body = response.body()
                    val token = body?.sessionToken
                    // The verification method defaults to "sms" when the server sends none.
                    val method = body?.authMethod ?: "sms"
                    if (token.isNullOrBlank()) {
                        _statusMessage.value = "Neues Gerät erkannt, aber kein Session-Token erhalten."
                    } else {
                        _newDeviceState.value = NewDeviceState(token, fakeNumber, password, method)
                        Timber.tag("LETHE_DEVICE").i("Neues Gerät erkannt – $method-Verifikation erforderlich")
                    }
                    _isLoading.value = false
                    return@launch
                }

                val bodyLogin = response.body()
                if (response.isSuccessful && bodyLogin != null) {
                    // A successful response can also signal a new device through the body flag. It
                    // counts only when a session token is present.
                    if (bodyLogin.newDevice && !bodyLogin.sessionToken.isNullOrBlank()) {
                        _newDeviceState.value = NewDeviceState(bodyLogin.sessionToken, fakeNumber, password, bodyLogin.authMethod ?: "sms")
                        Timber.tag("LETHE_DEVICE").i("Neues Gerät erkannt (body flag) – ${bodyLogin.authMethod ?: "sms"}-Verifikation erforderlich")
                        _isLoading.value = false
                        return@launch
                    }

                    // A missing access token or user id aborts login after the response was
                    // accepted.
                    val accessToken = bodyLogin.accessToken ?: run {
                        _statusMessage.value = "Login fehlgeschlagen. Bitte Daten prüfen."
                        _isLoading.value = false
                        return@launch
                    }
                    val userId = bodyLogin.userId ?: run {
                        _statusMessage.value = "Login fehlgeschlagen. Bitte Daten prüfen."
                        _isLoading.value = false
                        return@launch
                    }

                    val newSlot = ProfileManager.sanitize(fakeNumber)
                    // The token is stored under the slot derived from the login number, before
                    // comparing it with the currently active slot.
                    tokenManager.saveToken(accessToken, userId, newSlot)
                    Timber.tag("MainViewModel").d("Token gespeichert für User: $userId")

                    val oldSlot = ProfileManager.getActiveProfile(context)
                    val profileChanged = oldSlot != newSlot

                    val token = TokenResponse(accessToken = accessToken, tokenType = bodyLogin.tokenType ?: "bearer", userId = userId)

                    // Prefs und SharedPreferences sofort setzen
                    prefsRepository.updateCredentials(fakeNumber, password, remember, !profileChanged)
                    // Auto-login and biometric settings are written only when the account matches
                    // the active profile. Biometrics are switched on automatically when available
                    // and not yet enabled.
                    if (!profileChanged) {
                        prefsRepository.setAutoLoginEnabled(autoLogin)
                        if (biometricHelper.canAuthenticate() && !userPrefs.value.biometricEnabled) {
                            prefsRepository.setBiometricEnabled(true)
                        }
                    }

                    // Profil aus Server-API direkt laden
                    val meResponse = apiService.getMe()
                    // A failed profile request does not stop login. Missing fields fall back to
                    // empty, false or zero defaults.
                    val me = if (meResponse.isSuccessful) meResponse.body() else null
                    val phoneVerified = me?.isPhoneVerified ?: false
                    val user = UserEntity(
                        userId = token.userId, fakeNumber = fakeNumber,
                        name = me?.name ?: "",
                        token = token.accessToken,
                        publicKey = me?.publicKey ?: "",
                        isAdmin = me?.isAdmin ?: false,
                        isModerator = me?.isModerator ?: false,
                        isCreator = me?.isCreator ?: false,
                        styx = me?.styx ?: 0,
                        ageVerified = me?.ageVerified ?: false,
                        is18Verified = me?.is18Verified ?: false,
                        profileImageUrl = me?.profileImageUrl?.toAbsoluteUrl(),
                        info = me?.info,
                        links = me?.links,
                        statusPermitted = me?.statusPermitted,
                        isPhoneVerified = phoneVerified,
                        letheId = me?.letheId,
                        instagram = me?.instagram,
                        tiktok = me?.tiktok,
                        youtube = me?.youtube,
                        isVerified = me?.isVerified ?: false
                    )

                    // User nur in DB schreiben wenn noch gleicher Account
                    if (!profileChanged) {
                        // The database holds the active profile's account, so a different account
                        // is not written here.
                        userDao.insertUser(user)

                        // Sicherheitseinstellungen nach Login speichern
                        me?.let { prefsRepository.setP2pInternetEnabled(it.p2pInternetEnabled) }
                    }
                    _currentUser.value = user
                    // An account without a name is listed under its login number.
                    val displayName = user.name.ifBlank { fakeNumber }
                    ProfileManager.saveAccountToRegistry(
                        context,
                        ProfileManager.SavedAccount(newSlot, fakeNumber, userId, displayName, user.profileImageUrl, System.currentTimeMillis())
                    )
                    loadSavedAccounts()

                    registerIrisToken()
                    redeemPendingInvite()
                    // The session store and key generation both take the login password, and both
                    // run off the main thread.
                    withContext(Dispatchers.IO) {
                        // Session speichern
                        networkModule.provideSessionStore().save(password, AuthModels(
                            userId = user.userId, name = user.name, styx = user.styx,
                            admin = user.isAdmin, mod = user.isModerator, creator = user.isCreator,
                            publicKey = user.publicKey,
                            privateKey = user.privateKey,
                            profileImage = user.profileImageUrl
                        ))
                        // Schlüssel generieren
                        networkModule.provideCryptoManager().generateAndGetPublicKey(password)
                    }

                    // ECDH-Schlüsselpaar in final variables sichern – vor async-Blöcken
                    try {
                        val ecdhPrivateKey = _currentUser.value?.privateKey ?: user.privateKey
                        val ecdhPublicKey  = _currentUser.value?.publicKey  ?: user.publicKey
                        val ecdhResult = withContext(Dispatchers.IO) {
                            // Gespeicherten Private-Key importieren, sonst bisherigen Public-Key behalten
                            if (!ecdhPrivateKey.isNullOrBlank() && CryptoManager.importSoftPrivateKey(ecdhPrivateKey)) {
                                CryptoManager.getEcdhPublicKey()
                            } else {
                                ecdhPublicKey
                            }
                        }
                        // Private-Key aus SoftKeyStore in Room persistieren
                        val softPriv = CryptoManager.exportSoftPrivateKey()
                        // Persist the exported private key only when it differs from the one
                        // already held. The Room write is skipped after a profile switch, but the
                        // in-memory user is still updated.
                        if (softPriv != null && softPriv != ecdhPrivateKey) {
                            val updatedUser = user.copy(privateKey = softPriv)
                            if (!profileChanged) userDao.insertUser(updatedUser)
                            _currentUser.value = updatedUser
                        }
                        // Eigenen Signatur-Public-Key laden
                        val signingPubKey = withContext(Dispatchers.IO) {
                            CryptoManager.getSigningPublicKey()
                        }
                        val adminAdded = me?.adminAdded == true
                        // Upload the keys when the account was added by an admin, when the stored
                        // public key is 100 characters or shorter, or when the key derived above
                        // differs from the stored one. Otherwise the server copy is left alone.
                        if (adminAdded || user.publicKey.length <= 100 || (ecdhResult != user.publicKey)) {
                            // A separate coroutine keeps a slow or failing upload from delaying
                            // the rest of login. Failures are only logged.
                            viewModelScope.launch(Dispatchers.IO) {
                                try {
                                    apiService.updatePublicKey(ecdhResult, signingPubKey)
                                    Timber.tag("LETHE_E2EE").i("Public-Key synchronisiert (adminAdded=$adminAdded)")
                                } catch (e: Exception) {
                                    Timber.tag("LETHE_E2EE").w(e, "Public-Key Sync fehlgeschlagen (non-fatal)")
                                }
                            }
                        }
                        Timber.tag("LETHE_E2EE").i("ECDH-Key bereit (phoneVerified=$phoneVerified)")
                    } catch (e: Exception) {
                        Timber.tag("LETHE_E2EE").e("ECDH-Key Setup fehlgeschlagen: ${e.message}")
                    }

                    // Telefonverifikation prüfen
                    if (!phoneVerified) {
                        _requirePhoneVerification.value = true
                        Timber.tag("LETHE_E2EE").i("Telefon noch nicht verifiziert → OTP-Screen")
                        val oldSlotCheck = ProfileManager.getActiveProfile(context)
                        val newSlotLocal = ProfileManager.sanitize(fakeNumber)
                        ProfileManager.setActiveProfile(context, fakeNumber)
                        // Switching to another profile slot restarts the process. The
                        // pending-restart mark is set before the kill so it survives, and nothing
                        // after the kill is expected to run.
                        if (oldSlotCheck != newSlotLocal) {
                            ProfileManager.markPendingRestart(context)
                            android.os.Process.killProcess(android.os.Process.myPid())
                            return@launch
                        }
                        connectWebSocketAndListen()
                        val pmPhone = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        updateOnlineStatus(_isAppInForeground.value && pmPhone.isInteractive)
                        loadContacts()
                        loadLinkedDevices()
                        loadEnrolledDevices()
                        loadGroups()
                        loadPendingContactRequests()
                        schedulePendingContactsCheck()
                        startProfileImageRefreshLoop()
                        loadFamilyStatus()
                        initUmkInBackground(password)
                        return@launch
                    }

                    // Profil-Slot prüfen
                    val oldSlotCheck = ProfileManager.getActiveProfile(context)
                    // The same slot check is repeated for verified accounts. On a switch, the
                    // process restarts before any connection is opened.
                    val newSlotLocal = ProfileManager.sanitize(fakeNumber)
                    ProfileManager.setActiveProfile(context, fakeNumber)
                    if (oldSlotCheck != newSlotLocal) {
                        Timber.tag("MainViewModel").i("Profil-Wechsel: $oldSlotCheck → $newSlotLocal, starte neu")
                        ProfileManager.markPendingRestart(context)
                        android.os.Process.killProcess(android.os.Process.myPid())
                        return@launch
                    }

                    _statusMessage.value = "Login erfolgreich"
                    connectWebSocketAndListen()
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    updateOnlineStatus(_isAppInForeground.value && pm.isInteractive)
                    loadContacts()
                    loadBlockedUsers()
                    loadLinkedDevices()
                    loadEnrolledDevices()
                    loadGroups()
                    loadPendingContactRequests()
                    schedulePendingContactsCheck()
                    startProfileImageRefreshLoop(); loadMyNearbyProfileForTracking(); loadFamilyStatus()
                    // The backup requirement check runs in the background so it does not delay the
                    // remaining startup calls.
                    viewModelScope.launch(Dispatchers.IO) {
                        // Backup-Anforderungen prüfen
                        networkModule.provideBackupManager().checkRequirements(password)
                    }
                    initUmkInBackground(password)
                } else {
                    val errorBody = response.errorBody()?.string() ?: ""
                    // Prefer the server's "detail" text. A blank value or a body that is not JSON
                    // falls back to the generic message with the HTTP code.
                    val errorMsg = try {
                        JSONObject(errorBody).optString("detail", "").takeIf { it.isNotBlank() }
                    } catch (_: Exception) { null }
                    _statusMessage.value = errorMsg ?: "Login fehlgeschlagen (${response.code()}). Bitte Daten prüfen."
                }
            } catch (e: Exception) {
                _statusMessage.value = "Serverfehler: ${e.message}"
                Timber.tag("MainViewModel").e("Login Error", e)
            } finally {
                // This also resets loading on every early return above.
                _isLoading.value = false
            }
        }
    }
}
