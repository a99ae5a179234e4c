/*
 * Only ever switches the passed flag on; nothing here resets it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

private fun showAudioWaveform(visible: MutableState<Boolean>) {
    visible.value = true
}
