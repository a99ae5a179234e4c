/*
 * After waiting out the remaining ring time, dismisses a still unanswered incoming call and
 * broadcasts its cancellation within this app.
 */
package com.pellavio.app.ui

import android.content.Intent

import com.pellavio.app.IncomingCallStore

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.adoptCallFromStoreCoroutine(remaining: Long, pending: IncomingCallStore.PendingCall) {
    delay(remaining)
    // Cleanup is skipped if another call replaced this one or the call state left IDLE meanwhile.
    if (_incomingCall.value?.callerId == pending.callerId &&
        _callState.value == MainViewModel.CallState.IDLE) {
        stopRingtone()
        _incomingCall.value = null
        IncomingCallStore.clear()
        notificationHelper.cancelCallNotification()
        context.sendBroadcast(
            Intent("com.pellavio.app.CALL_CANCELLED").setPackage(context.packageName)
        )
    }
    // Runs whether or not the call was dismissed.
    callTimeoutJob = null
}
