/*
 * Fetches the read entries for one group message and replaces _groupMessageReads, which is not
 * keyed by message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.loadGroupMessageReads(groupId: String, messageId: String) {
    try {
        val response = apiService.getGroupMessageReads(groupId, messageId)
        if (response.isSuccessful) {
            // A null body clears the list, and an unsuccessful response leaves it unchanged.
            _groupMessageReads.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        // Fehler werden stillschweigend ignoriert
    }
}
