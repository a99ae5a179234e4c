/*
 * Forwards directly to loadGroupMessagesSuspend and adds no handling of its own.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.loadGroupMessages(groupId: String) {
    loadGroupMessagesSuspend(groupId)
}
