/*
 * Ends an unanswered incoming call after sixty seconds. If a call with a caller id is still
 * pending, it tells the caller the call ended, logs it as missed, stops the ringtone, and clears
 * the call from view-model state, the store and the notification. It then broadcasts a
 * cancellation limited to the app's own package.
 */
package com.pellavio.app.ui

import android.content.Intent

import com.pellavio.app.IncomingCallStore

import kotlinx.coroutines.delay
import org.json.JSONObject

import timber.log.Timber

internal class IncomingCallTimeout(
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        delay(60_000L) // 60 Sekunden
        Timber.tag("LETHE_VIDEO").w("Eingehender Anruf-Timeout nach 60s")
        val call = viewModel._incomingCall.value
        // With no pending call or caller id, all cleanup is skipped.
        if (call?.callerId != null) {
            viewModel.webSocketManager.sendMessage("call_end", call.callerId, emptyMap())
            // The missed-call entry is written only when the current user id is known.
            viewModel.currentUser.value?.userId?.let { me ->
                viewModel.insertCallNoAnswerLog(call.callerId, call.callerId, false, me, JSONObject().put("type", "missed").toString())
            }
            viewModel.stopRingtone()
            viewModel._incomingCall.value = null
            IncomingCallStore.clear()
            viewModel.notificationHelper.cancelCallNotification()
            viewModel.context.sendBroadcast(Intent("com.pellavio.app.CALL_CANCELLED").setPackage(viewModel.context.packageName))
        }
        // Runs on both paths, so the view model no longer holds this finished job.
        viewModel.callTimeoutJob = null
    }
}
