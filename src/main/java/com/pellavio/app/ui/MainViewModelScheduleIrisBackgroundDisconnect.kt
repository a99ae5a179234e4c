/*
 * While the app stays in the background, this checks every 30 seconds whether the chat WebSocket
 * can be closed, and active calls or live location sharing keep it open. After closing the socket,
 * the coroutine waits for the app to return to the foreground, reconnects and ends.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.IncomingCallStore
import com.pellavio.app.LiveLocationService
import com.pellavio.app.ui.MainViewModel.CallState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import timber.log.Timber

internal fun MainViewModel.scheduleIrisBackgroundDisconnect() {
        viewModelScope.launch {
            while (true) {
                delay(30_000L)
                if (_isAppInForeground.value) break
                // A call that is calling, ringing or connected, a pending incoming call, or a
                // ringing call held in the store each skip this round and keep the loop polling.
                val onCall = _callState.value in setOf(
                    CallState.CALLING, CallState.RINGING, CallState.CONNECTED
                ) || _incomingCall.value != null || IncomingCallStore.hasRingingCall()
                val onLocation = LiveLocationService.isRunning.replayCache.lastOrNull() == true
                if (onCall || onLocation) continue
                Timber.tag("LETHE_IRIS").d("Hintergrund im Iris-Modus – Chat-WebSocket wird getrennt")
                webSocketManager.disconnect()
                // Returning to the foreground opens it again.
                _isAppInForeground.first { it }
                connectWebSocketAndListen()
                break
            }
        }
    }
