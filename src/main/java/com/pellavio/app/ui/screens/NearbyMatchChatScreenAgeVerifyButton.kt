/*
 * Renders an acknowledge button that only sets the age-verification dialog flag to false, closing
 * that dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun NearbyMatchChatScreenAgeVerifyButton(showAgeVerifyDialog: MutableState<Boolean>) {
    Button(onClick = { showAgeVerifyDialog.value = false }) {
        Text("Verstanden")
    }
}
