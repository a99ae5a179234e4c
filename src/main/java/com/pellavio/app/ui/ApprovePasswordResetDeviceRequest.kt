/*
 * Approves another device's password-reset request and reports only success or failure to the
 * callback.
 */
package com.pellavio.app.ui

/** Approve a password reset request coming from another device. */
internal suspend fun MainViewModel.approvePasswordResetDeviceRequest(requestId: String, onResult: ((Boolean, String?) -> Unit)?) {
        try {
            val response = apiService.approvePasswordResetDeviceRequest(requestId)
            // Unlike its neighbouring functions, onResult is called on the caller's dispatcher,
            // not the main one.
            if (response.isSuccessful) onResult?.invoke(true, null)
            else onResult?.invoke(false, "Fehler (${response.code()})")
        } catch (e: Exception) {
            // The error text is the exception message, which may be null.
            onResult?.invoke(false, e.message)
        }
    }
