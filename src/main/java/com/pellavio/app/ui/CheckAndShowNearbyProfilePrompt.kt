package com.pellavio.app.ui

/**
 * Checks if the user has a nearby chat profile.
 * If not, and the prompt hasn't been shown before, shows a one-time notification.
 */
internal suspend fun MainViewModel.checkAndShowNearbyProfilePrompt() {
    val prefs = context.getSharedPreferences("nearby_profile_prompt", android.content.Context.MODE_PRIVATE)
    // The flag is set only when the prompt is shown, so failed or unsuccessful lookups retry on
    // the next call.
    if (prefs.getBoolean("prompt_shown", false)) return
    try {
        val response = apiService.getMyNearbyProfile()
        if (response.isSuccessful) {
            val profile = response.body()
            if (profile == null || !profile.isActive) {
                prefs.edit().putBoolean("prompt_shown", true).apply()
                notificationHelper.showNearbyProfileActivationPromptNotification()
            }
        }
    } catch (e: Exception) { /* silent */ }
}
