package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the stealth screenshot info in ChatScreen. */
internal class ShowStealthScreenshotInfoAction(
    private val showStealthScreenshotInfo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only sets true, so repeated calls leave the info shown.
        showStealthScreenshotInfo.value = true
    }
}
