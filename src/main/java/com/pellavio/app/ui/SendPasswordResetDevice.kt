/*
 * Requests a device-based password reset and passes the returned request_id to onResult. An error
 * status or an exception passes null.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PasswordResetDeviceRequest

suspend fun sendPasswordResetDevice(viewModel: MainViewModel, phoneNumber: String, onResult: (String?) -> Unit) {
    try {
        val resp = viewModel.apiService.requestPasswordResetDevice(PasswordResetDeviceRequest(phoneNumber))
        if (resp.isSuccessful) {
            // A missing or non-string request_id also yields null.
            onResult(resp.body()?.get("request_id") as? String)
        } else {
            onResult(null)
        }
    } catch (e: Exception) {
        onResult(null)
    }
}
