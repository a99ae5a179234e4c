/*
 * Renders an invite panel for an existing user in one of two states, picked by a sent flag the
 * caller owns: a confirmation with a green check icon, or a form with phone and username fields
 * and an optional error line. All four values are MutableState objects held by the caller. This
 * code writes only the phone and username, as the user types, and only reads the flag and the
 * error. The caller must therefore set those two itself to switch to the confirmation or show a
 * message, and the panel recomposes when any of them changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * Draws no submit button, so sending the invite and updating the sent flag and error happen
 * outside this function.
 */
@Composable
internal fun ParentDashboardInviteContent(
    inviteExistingSent: MutableState<Boolean>,
    inviteExistingPhone: MutableState<String>,
    inviteExistingUsername: MutableState<String>,
    inviteExistingError: MutableState<String?>,
) {
    // Reading the flag here makes the whole panel swap between the two layouts when the caller
    // changes it.
    if (inviteExistingSent.value) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(40.dp), tint = Color(0xFF4CAF50))
            Text(stringResource(R.string.family_invite_sent), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.family_invite_sent_info), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.family_invite_enter_info), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Each edit is trimmed before it is stored, so spaces typed or pasted at either end of
            // the phone number are dropped at once.
            OutlinedTextField(
                value = inviteExistingPhone.value,
                onValueChange = { inviteExistingPhone.value = it.trim() },
                label = { Text(stringResource(R.string.common_phone_number)) },
                placeholder = { Text(stringResource(R.string.common_phone_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Phone, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
            // Unlike the phone field, the username is stored exactly as typed, so any trimming has
            // to happen where it is used.
            OutlinedTextField(
                value = inviteExistingUsername.value,
                onValueChange = { inviteExistingUsername.value = it },
                label = { Text(stringResource(R.string.family_invite_username)) },
                placeholder = { Text(stringResource(R.string.family_invite_username_placeholder)) },
                leadingIcon = { Icon(Icons.Default.AlternateEmail, null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
            // Copying the error into a local val lets the null check smart-cast it to String for
            // the Text below.
            val inviteError = inviteExistingError.value
            if (inviteError != null) {
                Text(inviteError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
