/*
 * Confirms the phone OTP during verification. A failed request or a false success flag sets a
 * retry status message. On success the cached user is marked phone-verified, the verification
 * requirement and status message are cleared, and onSuccess is called. The ECDH key work is
 * launched as a separate coroutine on Dispatchers.IO, so onSuccess does not wait for it and its
 * failures are only logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.data.network.EcdhKeyUpdateRequest
import com.pellavio.app.data.network.PhoneOtpConfirmRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.confirmPhoneOtp(
    phoneE164: String,
    code: String,
    onSuccess: () -> Unit
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            val resp = apiService.confirmPhoneOtp(PhoneOtpConfirmRequest(phoneE164, code))
            val body = if (resp.isSuccessful) resp.body() else null
            if (body == null || !body.success) {
                _statusMessage.value = "Falscher oder abgelaufener Code. Bitte erneut versuchen."
                return@launch
            }
            _currentUser.value?.let { u ->
                val updated = u.copy(isPhoneVerified = true)
                userDao.insertUser(updated)
                _currentUser.value = updated
            }
            // Eigenen ECDH-Schlüssel nach erfolgreicher Verifikation im Hintergrund hochladen
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val privateKey = _currentUser.value?.privateKey
                    // The stored private and public keys are handed in, and the returned value is
                    // the public key uploaded further down.
                    val ownPublic = CryptoManager.ensureKeyPair(
                        context,
                        privateKey,
                        _currentUser.value?.publicKey
                    )
                    val soft = CryptoManager.exportSoftPrivateKey()
                    // The exported soft private key is saved only when it is non-null and differs
                    // from the stored one, which skips a redundant database write.
                    if (soft != null && soft != privateKey) {
                        _currentUser.value?.copy(privateKey = soft)?.let { updated ->
                            userDao.insertUser(updated)
                            _currentUser.value = updated
                        }
                    }
                    apiService.updateEcdhKey(EcdhKeyUpdateRequest(ownPublic))
                    Timber.tag("LETHE_E2EE").i("ECDH nach OTP-Verifikation hochgeladen")
                } catch (e: Exception) {
                    Timber.tag("LETHE_E2EE").e("ECDH nach OTP fehlgeschlagen: ${e.message}")
                }
            }
            _requirePhoneVerification.value = false
            _statusMessage.value = null
            onSuccess()
        } catch (e: Exception) {
            // Only failures of the OTP request or the user insert arrive here. Exceptions in the
            // background key coroutine are caught inside it and never reach this status message.
            _statusMessage.value = "Netzwerkfehler: ${e.message}"
        } finally {
            _isLoading.value = false
        }
    }
}
