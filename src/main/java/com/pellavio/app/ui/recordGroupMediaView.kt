/*
 * Reports a group media view to the server, ignoring any failure.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.recordGroupMediaView(groupId: String, messageId: String) {
    try { apiService.recordGroupMediaView(groupId, messageId) } catch (e: Exception) {}
}
