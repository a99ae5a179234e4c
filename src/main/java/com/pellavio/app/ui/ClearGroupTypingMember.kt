/*
 * After five seconds, removes one sender from a group's typing set in the view model's map.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay

internal class ClearGroupTypingMember(
    private val viewModel: MainViewModel,
    private val groupId: String,
    private val senderId: String,
) {
    suspend fun run() {
        delay(5_000)
        val current = viewModel._typingGroupMembers.value.toMutableMap()
        val s = (current[groupId] ?: emptySet()) - senderId
        // An absent group reads as an empty set, and a group whose set becomes empty is dropped
        // from the map.
        if (s.isEmpty()) current.remove(groupId) else current[groupId] = s
        viewModel._typingGroupMembers.value = current
    }
}
