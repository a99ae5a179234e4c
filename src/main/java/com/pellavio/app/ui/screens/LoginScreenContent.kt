/*
 * Renders the phone-entry part of a password-reset form: a warning banner, a country-code and
 * number input, and an optional error line, stacked in a scrolling column. All three values live
 * in MutableState objects owned by the caller. Edits from the input write straight back into that
 * state, and setting the error state to a non-null string makes the error line appear.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.ui.components.PhoneInputField

/**
 * The caller creates and keeps the three states, so their values outlive this composable and can
 * be read when the reset is submitted.
 */
@Composable
internal fun LoginScreenContent(
    forgotCountryCodeState: androidx.compose.runtime.MutableState<String>,
    forgotLocalNumberState: androidx.compose.runtime.MutableState<String>,
    forgotPasswordErrorState: androidx.compose.runtime.MutableState<String?>,
) {
    // Property delegation makes each read and assignment go through the caller's MutableState,
    // which triggers recomposition wherever that state is read.
    var forgotCountryCode by forgotCountryCodeState
    var forgotLocalNumber by forgotLocalNumberState
    var forgotPasswordError by forgotPasswordErrorState

    // The column scrolls vertically when its content is taller than the available space, and its
    // children are spaced 12dp apart.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.errorContainer,
            content = {
                Text(
                    text = stringResource(R.string.login_password_reset_warning),
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
        // The two callbacks store each new value as typed, so the field always shows the current
        // state.
        PhoneInputField(
            countryCode = forgotCountryCode,
            number = forgotLocalNumber,
            onCountryChange = { forgotCountryCode = it },
            onNumberChange = { forgotLocalNumber = it },
            label = stringResource(R.string.login_password_reset_label),
        )
        // A delegated property cannot be smart-cast to non-null, so the next line uses !! after
        // this check. A null value hides the error line.
        if (forgotPasswordError != null) {
            Text(
                text = forgotPasswordError!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
