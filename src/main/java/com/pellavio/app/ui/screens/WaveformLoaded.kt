/*
 * Calls onLoaded with the URL only when waveform data is present; null does nothing.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.local.WaveformData

private fun notifyWaveformLoaded(
    waveformData: WaveformData?,
    onLoaded: (String) -> Unit,
    url: String,
) {
    if (waveformData != null) {
        onLoaded(url)
    }
}
