/*
 * Loads the creator profile, stores it with absolute banner and profile image URLs, and copies its
 * diamonds, styxReceived and subscriptionPrice into separate state holders; errors are only
 * logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadCreatorProfile() {
    try {
        val response = apiService.getCreatorProfile()
        if (response.isSuccessful) {
            // A successful response with an empty body returns early and leaves all four state
            // values unchanged.
            val body = response.body() ?: return
            _creatorProfile.value = body.copy(
                bannerUrl = body.bannerUrl?.let { toAbsoluteUrl(it) },
                profileImageUrl = body.profileImageUrl?.let { toAbsoluteUrl(it) }
            )
            _creatorDiamonds.value = body.diamonds
            _creatorStyxReceived.value = body.styxReceived
            _creatorSubscriptionPrice.value = body.subscriptionPrice
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadCreatorProfile fehlgeschlagen: ${e.message}")
    }
}
