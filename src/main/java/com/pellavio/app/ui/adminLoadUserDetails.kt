/*
 * Fetches one user's full record from the admin API as an untyped map and turns it into
 * AdminUserDetails for the edit screen, setting or clearing the edit message to match.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AdminUserDetails

internal suspend fun MainViewModel.adminLoadUserDetails(userId: String) {
    try {
        val response = apiService.adminGetUserDetails(userId)
        if (response.isSuccessful) {
            // A successful response with an empty body ends silently, leaving both the details and
            // the message as they were.
            val body = response.body() ?: return
            // Missing text keys become empty strings; flags use == true, so absent or non-boolean
            // values read false, except the three visibility settings, which use != false and so
            // default to true; createdAt alone stays null when absent.
            _adminEditUserDetails.value = AdminUserDetails(
                id = body["id"]?.toString() ?: "",
                fakeNumber = body["fake_number"]?.toString() ?: "",
                name = body["name"]?.toString() ?: "",
                phoneNumber = body["phone_number"]?.toString() ?: "",
                isAdmin = body["is_admin"] == true,
                isModerator = body["is_moderator"] == true,
                isCreator = body["is_creator"] == true,
                isBlocked = body["is_blocked"] == true,
                ageVerified = body["age_verified"] == true,
                isPhoneVerified = body["is_phone_verified"] == true,
                isVerified = body["is_verified"] == true,
                info = body["info"]?.toString() ?: "",
                // JSON numbers may arrive as Double or Int
                styx = (body["styx"] as? Double)?.toInt() ?: (body["styx"] as? Int) ?: 0,
                instagram = body["instagram"]?.toString() ?: "",
                tiktok = body["tiktok"]?.toString() ?: "",
                youtube = body["youtube"]?.toString() ?: "",
                showOnlineStatus = body["show_online_status"] != false,
                showReadReceipts = body["show_read_receipts"] != false,
                statusVisible = body["status_visible"] != false,
                profileImageUrl = body["profile_image_url"]?.toString() ?: "",
                letheId = body["lethe_id"]?.toString() ?: "",
                createdAt = body["created_at"]?.toString()
            )
            // Clears any error left from an earlier failed load.
            _adminEditUserMessage.value = null
        } else {
            _adminEditUserMessage.value = "Nutzer nicht gefunden: ${response.code()}"
        }
    } catch (e: Exception) {
        _adminEditUserMessage.value = "Fehler: ${e.message}"
    }
}
