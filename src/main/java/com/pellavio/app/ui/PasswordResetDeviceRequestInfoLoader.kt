/*
 * Fetches the password-reset device request for one ID, returning null for an unsuccessful
 * response, a null body or any exception, so callers cannot tell these cases apart.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PasswordResetDeviceRequestInfo

internal class PasswordResetDeviceRequestInfoLoader(private val viewModel: MainViewModel, private val requestId: String) {
    suspend operator fun invoke(): PasswordResetDeviceRequestInfo? {
        return try {
            val response = viewModel.apiService.getPasswordResetDeviceRequest(requestId)
            if (response.isSuccessful) response.body() else null
        } catch (_: Exception) {
            null
        }
    }
}
