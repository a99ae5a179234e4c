/*
 * Runs a Styx-to-diamonds conversion in the view model's coroutine scope, marking loading first,
 * then writing the callback's success, message and slider reset into the given Compose states.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.convertStyxToDiamonds
import kotlinx.coroutines.launch

internal fun runStyxToDiamondsConversion(
    viewModel: MainViewModel,
    amount: Int,
    isLoading: MutableState<Boolean>,
    message: MutableState<String?>,
    maxStyx: Int,
    isError: MutableState<Boolean>,
    sliderValue: MutableFloatState
) {
    isLoading.value = true
    // Cleared before launch so an earlier conversion's message is not shown while this one runs.
    message.value = null
    viewModel.viewModelScope.launch { viewModel.convertStyxToDiamonds(amount) { success, responseMessage ->
        isLoading.value = false
        isError.value = !success
        message.value = responseMessage
        // On failure the slider keeps the chosen amount.
        if (success) {
            // Reset the slider to its minimum, or to zero when the balance is below it
            sliderValue.floatValue = if (maxStyx >= 1000) 1000f else 0f
        }
    } }
}
