/*
 * Sends an announcement built from the target and delivery fields, with the stored token as a
 * Bearer header. It reports the recipient count or an error text through the callbacks.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AdminAnnounceRequest

suspend fun adminSendAnnouncement(
    model: MainViewModel,
    targetType: String, targetUserId: String,
    content: String, isNotification: Boolean, viaSms: Boolean,
    onSuccess: (Int) -> Unit, onError: (String) -> Unit
) {
    try {
        // With no stored token the function returns and neither callback runs.
        val token = model.tokenManager.getToken() ?: return
        val response = model.apiService.adminAnnounce(
            "Bearer $token",
            AdminAnnounceRequest(
                targetType, targetUserId, content, isNotification, viaSms
            )
        )
        // A missing body or sentTo value is reported as 0 recipients.
        if (response.isSuccessful) onSuccess(response.body()?.sentTo ?: 0)
        else onError("Fehler: ${response.code()}")
    } catch (e: Exception) { onError(e.message ?: "Unbekannter Fehler") }
}
