/*
 * Requests an SMS fallback for verifying a new device. The device fingerprint is computed on the
 * IO dispatcher and sent with the state's number and password. A returned session token moves the
 * new-device state to the "sms" stage. Any failure is written to the fallback error flow, and the
 * loading flag is cleared on every path.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.DeviceIdentifier
import com.pellavio.app.data.network.NewDeviceState
import com.pellavio.app.data.network.UserLoginRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

suspend fun sendNewDeviceSmsFallback(viewModel: MainViewModel, state: NewDeviceState) {
    try {
        val fp = withContext(Dispatchers.IO) {
            // If computing the fingerprint fails, an empty string is sent instead of aborting.
            try { DeviceIdentifier.getFingerprint(viewModel.context) } catch (_: Exception) { "" }
        }
        val resp = viewModel.apiService.requestNewDeviceSmsFallback(UserLoginRequest(fakeNumber = state.fakeNumber, password = state.password, deviceFingerprint = fp))
        // A successful status with a missing or blank token is treated as a failure.
        if (resp.isSuccessful && !resp.body()?.sessionToken.isNullOrBlank()) {
            viewModel._newDeviceState.value = state.copy(stage = "sms", sessionToken = resp.body()!!.sessionToken)
        } else {
            val errorText = resp.errorBody()?.string() ?: ""
            // The JSON "detail" field is used when present. An empty or non-JSON body gives the
            // fixed message.
            val msg = try { JSONObject(errorText).optString("detail", "SMS konnte nicht angefordert werden.") } catch (_: Exception) { "SMS konnte nicht angefordert werden." }
            viewModel._newDeviceFallbackError.value = msg
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_DEVICE").e("requestNewDeviceSmsFallback Fehler: ${e.message}")
        viewModel._newDeviceFallbackError.value = "Fehler: ${e.message}"
    } finally {
        viewModel._newDeviceFallbackLoading.value = false
    }
}
