/*
 * Renders the body of the password-reset code dialog: a hint, an optional error line, a code field
 * and a link to the alternative verification dialog. It keeps no state of its own. Every value it
 * reads or writes lives in MutableState holders owned by the caller, so changes made here show up
 * wherever the caller reads those holders.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun AltVerificationDialogContent(
    forgotPasswordError: MutableState<String?>,
    forgotEnteredCode: MutableState<String>,
    showForgotCodeDialog: MutableState<Boolean>,
    showAltVerificationDialog: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.login_password_reset_code_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // The error line appears only while an error is set, and any edit in the code field clears
        // it again.
        forgotPasswordError.value?.let { errorText ->
            Text(
                errorText,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        OutlinedTextField(
            value = forgotEnteredCode.value,
            onValueChange = {value -> forgotEnteredCode.value = value.filter { it.isDigit() }.take(6); forgotPasswordError.value = null },
            label = {
                Text(
                    stringResource(R.string.login_password_reset_code)
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        // One click closes the code dialog and requests the alternative one.
        Text(
            "Andere Verifizierung wählen",
            modifier = Modifier
                .clickable(onClick = {
                    showForgotCodeDialog.value = false
                    showAltVerificationDialog.value = true
                })
                .padding(top = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
