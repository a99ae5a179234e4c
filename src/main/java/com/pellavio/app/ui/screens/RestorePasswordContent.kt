/*
 * Builds the body of the restore-from-backup dialog: a short explanation above a single-line
 * password field. The field writes each edit into the shared importPassword state and reads its
 * value back from it, so whoever holds that state can read the typed password.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.pellavio.app.R

internal class RestorePasswordContent(
    private val importPassword: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.app_settings_restore_dialog_text),
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = importPassword.value,
                onValueChange = { importPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.app_settings_backup_password_label)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
        }
    }
}
