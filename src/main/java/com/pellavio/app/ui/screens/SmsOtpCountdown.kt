package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Counts the SMS code timer down from 180 seconds, one step per second.
internal suspend fun smsOtpCountdown(secondsLeft: MutableState<Int>) {
    secondsLeft.value = 180
    while (secondsLeft.value > 0) {
        delay(1000L)
        // Reads the current state each tick, so changes made elsewhere carry into the countdown.
        val left = secondsLeft.value - 1
        secondsLeft.value = left
    }
}
