/*
 * Clears the back-pressed flag after two seconds, closing the double-press window.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun backPressedResetEffect(backPressedOnce: MutableState<Boolean>) {
    delay(2000)
    backPressedOnce.value = false
}
