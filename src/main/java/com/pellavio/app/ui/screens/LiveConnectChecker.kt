/*
 * Translates RTMP connection callbacks into the Compose state the live screen reads: a status
 * message, a streaming flag and an adaptive-fallback flag. The bitrate callback switches the
 * encoder to 400 kbps when the measured bitrate drops below 300 kbps, and back to the preset
 * bitrate above 900 kbps. The fallback flag makes each switch fire only once per crossing.
 */
package com.pellavio.app.ui.screens

import android.content.Context

import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera2
import com.pellavio.app.R

import timber.log.Timber

/**
 * RTMP-Ereignisse: Verbindung, Fehler, Bitrate-Anpassung (Adaptives Bitrate-Management).
 */
internal class LiveConnectChecker(
    private val statusMessageState: androidx.compose.runtime.MutableState<String>,
    private val context: Context,
    private val isStreamingState: androidx.compose.runtime.MutableState<Boolean>,
    private val isAdaptiveFallbackState: androidx.compose.runtime.MutableState<Boolean>,
    private val cameraRef: androidx.compose.runtime.MutableState<RtmpCamera2?>,
    private val config: LiveStreamConfig
) : ConnectChecker {

    override fun onConnectionStarted(url: String) {
        statusMessageState.value = context.getString(R.string.creator_live_status_connecting)
    }

    override fun onConnectionSuccess() {
        isStreamingState.value = true
        statusMessageState.value = context.getString(R.string.creator_live_status_live)
        // Clearing the flag lets a later low reading trigger fallback again; the encoder bitrate
        // itself is left unchanged here.
        isAdaptiveFallbackState.value = false
        Timber.tag("CreatorLive").i("RTMP-Verbindung erfolgreich")
    }

    override fun onConnectionFailed(reason: String) {
        isStreamingState.value = false
        statusMessageState.value = "Fehler: $reason"
        Timber.tag("CreatorLive").e("RTMP-Fehler: $reason")
    }

    override fun onNewBitrate(bitrate: Long) {
        val camera = cameraRef.value ?: return
        // Example: 250 000 bps outside fallback drops the encoder to 400 kbps; 600 000 matches
        // neither branch; 950 000 in fallback restores the preset. The gap between thresholds
        // stops it from switching back and forth.
        when {
            bitrate < 300_000 && !isAdaptiveFallbackState.value -> {
                isAdaptiveFallbackState.value = true
                camera.setVideoBitrateOnFly(400_000)
                Timber.tag("CreatorLive").w("Adaptive fallback → 400 kbps")
            }
            bitrate > 900_000 && isAdaptiveFallbackState.value -> {
                isAdaptiveFallbackState.value = false
                camera.setVideoBitrateOnFly(config.qualityPreset.videoBitrate)
                Timber.tag("CreatorLive").i("Adaptive restore → ${config.qualityPreset.videoBitrate} bps")
            }
        }
    }

    override fun onDisconnect() {
        isStreamingState.value = false
        statusMessageState.value = context.getString(R.string.creator_live_status_disconnected)
    }

    /**
     * Only the message changes; the streaming flag keeps its value.
     */
    override fun onAuthError() {
        statusMessageState.value = context.getString(R.string.creator_live_status_auth_error)
    }

    override fun onAuthSuccess() {}
}
