/*
 * Sends a device-login approval with either a password or a biometric flag, and hands the result
 * to the shared device-auth handlers on the main dispatcher.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.DeviceAuthApproveRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Login approval via authenticated device, either confirmed biometrically ([viaBiometric] = true)
 * or with the user's [password].
 */
internal suspend fun MainViewModel.approveDeviceAuthRequest(requestId: String, password: String, viaBiometric: Boolean, onResult: ((Boolean, String?) -> Unit)?) {
        try {
            val response = apiService.approveDeviceAuthRequest(requestId, DeviceAuthApproveRequest(password = password, viaBiometric = viaBiometric))
            // Both outcomes switch to the main dispatcher, so onResult runs there.
            withContext(Dispatchers.Main) { handleDeviceAuthResponse(response, onResult) }
        } catch (e: Exception) {
            // Any exception, including a network failure, is logged by message only and reported
            // through handleDeviceAuthError.
            Timber.tag("LETHE_DEVICE_AUTH").w("approveDeviceAuthRequest: ${e.message}")
            withContext(Dispatchers.Main) { handleDeviceAuthError(onResult) }
        }
    }
