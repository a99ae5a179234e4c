package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.utils.PhoneNumberExtractor

/** If user is in Register Mode and number is empty, pre-fill it with the device's own number. */
internal fun prefillOwnPhoneNumber(
    context: Context,
    isRegisterMode: MutableState<Boolean>,
    localNumber: MutableState<String>,
    countryCode: MutableState<String>
) {
    // Runs only when the field is empty, so a number the user typed is never overwritten.
    if (isRegisterMode.value && localNumber.value.length == 0) {
        val ownPhoneNumber = PhoneNumberExtractor.getOwnPhoneNumber(context)
        // With no device number, both fields stay as they were.
        if (ownPhoneNumber != null) {
            val (c, l) = PhoneNumberExtractor.parseForDisplay(ownPhoneNumber)
            countryCode.value = c
            localNumber.value = l
        }
    }
}
