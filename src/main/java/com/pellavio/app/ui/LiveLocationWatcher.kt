/*
 * Relays each live-location update from LiveLocationService to the update's receiver over the
 * WebSocket, and mirrors the sender's own position in the view model's pin map, keyed by the
 * current user id.
 */
package com.pellavio.app.ui

import com.pellavio.app.LiveLocationService

class LiveLocationWatcher(private val viewModel: MainViewModel) {
    suspend fun run() {
        LiveLocationService.locationUpdates.collect { update ->
            if (update.stopped) {
                viewModel.webSocketManager.sendMessage("location_stop", update.receiverId, emptyMap())
                // A stop also removes the user's own pin; without a signed-in user the pin map is
                // left unchanged.
                viewModel._currentUser.value?.userId?.let { viewModel._liveLocationPins.value = viewModel._liveLocationPins.value - it }
                return@collect
            }
            viewModel.webSocketManager.sendMessage("location_update", update.receiverId, mapOf("lat" to update.lat, "lng" to update.lng))
            viewModel._currentUser.value?.userId?.let { selfId ->
                viewModel._liveLocationPins.value = viewModel._liveLocationPins.value + (selfId to MainViewModel.LiveLocationPin(selfId, update.lat, update.lng))
            }
        }
    }
}
