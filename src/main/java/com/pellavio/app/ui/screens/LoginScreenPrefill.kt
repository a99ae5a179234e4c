/*
 * Copies stored preferences into login fields, leaving typed phone and password values untouched.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.UserPreferences
import com.pellavio.app.ui.utils.PhoneNumberExtractor

internal suspend fun prefillLoginFields(
    localNumber: MutableState<String>,
    prefs: State<UserPreferences>,
    countryCode: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
) {
    // The stored number is split for display into country code and local part only when no local
    // number is entered.
    if (localNumber.value.isEmpty() && prefs.value.fakeNumber.isNotEmpty()) {
        val (cc, num) = PhoneNumberExtractor.parseForDisplay(prefs.value.fakeNumber)
        countryCode.value = cc
        localNumber.value = num
    }
    if (password.value.isEmpty()) {
        password.value = prefs.value.password
    }
    // Remember-me always takes the stored value.
    rememberMe.value = prefs.value.rememberMe
}
