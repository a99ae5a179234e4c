/*
 * Renders two masked input fields for an extra admin panel password and writes every keystroke
 * straight into MutableState holders owned by the caller. The caller reads those holders to work
 * out pwValid and passes back an optional status message. This code only decides when the error
 * hint and that message appear.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text fields get state holders rather than plain strings so they can write back. The caller
 * decides pwValid and adminPanelPasswordMessage, which are only read here.
 */
@Composable
internal fun AdminPanelPasswordFields(
    newPw: MutableState<String>,
    confirmPw: MutableState<String>,
    pwValid: Boolean,
    adminPanelPasswordMessage: String?
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Dieses Passwort wird zusätzlich zu deiner Admin-/Moderator-Rolle abgefragt, bevor das Backend-Panel angezeigt wird.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        // Reading through delegates subscribes this composable to both states, so each write from
        // onValueChange recomposes the fields with the new text.
        val newP by newPw
        val confirmP by confirmPw
        OutlinedTextField(
            value = newP,
            onValueChange = { newPw.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Neues Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = confirmP,
            onValueChange = { confirmPw.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Passwort bestätigen") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(12.dp)
        )
        // Hint only once the user has started typing an invalid password
        if (newP.isNotEmpty() && !pwValid) {
            // The length and special-character rule in the hint is not checked here. Whether the
            // hint shows depends only on the caller's pwValid.
            Spacer(Modifier.height(4.dp))
            Text("Mind. 12 Zeichen + mind. ein Sonderzeichen.", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
        // A null message shows nothing. Any non-null text, even an empty one, adds the spacer and
        // a primary-colored line.
        if (adminPanelPasswordMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(adminPanelPasswordMessage, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }
}
