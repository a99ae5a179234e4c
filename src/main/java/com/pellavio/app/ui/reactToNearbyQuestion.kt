/*
 * Toggles the user's emoji reaction on a nearby anonymous question in local state first, then
 * sends it to the server; on any failure the profile's questions are reloaded to resync with the
 * server.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.reactToNearbyQuestion(profileUserId: String, emoji: String, questionId: String) {
    try {
        val cur = _nearbyAnonQuestions.value.toMutableMap()
        // An unknown profile leaves state unchanged and sends no request.
        val list = cur[profileUserId]?.toMutableList() ?: return
        val idx = list.indexOfFirst { it.id == questionId }
        if (idx >= 0) {
            val q = list[idx]
            val prev = q.myReaction
            val reactions = q.reactions.toMutableMap()

            if (prev != null) {
                val prevCount = reactions[prev] ?: 1
                if (prevCount <= 1) reactions.remove(prev) else reactions[prev] = prevCount - 1
            }
            // Tapping the same emoji again clears it; e.g. prev "👍" with count 2 and emoji "👍"
            // gives count 1 and myReaction null.
            val newMyReaction: String? = if (prev == emoji) null else emoji
            if (newMyReaction != null) {
                reactions[emoji] = (reactions[emoji] ?: 0) + 1
            }
            list[idx] = q.copy(reactions = reactions, myReaction = newMyReaction)
            cur[profileUserId] = list
            _nearbyAnonQuestions.value = cur
        }
        apiService.reactToNearbyQuestion(questionId, com.pellavio.app.data.network.NearbyReactionRequest(emoji))
    } catch (e: Exception) {
        loadNearbyAnonQuestions(profileUserId)
    }
}
