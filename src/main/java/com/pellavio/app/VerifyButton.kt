/*
 * Submits the entered backend password through the activity's view model for admin panel access,
 * writing progress, success, error text and a setup flag into caller-owned state.
 */
package com.pellavio.app

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun VerifyButton(
    activity: MainActivity,
    verifyLoading: MutableState<Boolean>,
    verifyPassword: MutableState<String>,
    adminPanelVerified: MutableState<Boolean>,
    verifyError: MutableState<String>,
    verifyNeedsSetup: MutableState<Boolean>
) {
    val onClick = remember(activity) {
        {
            verifyLoading.value = true
            activity.viewModel.verifyAdminPanelPassword(verifyPassword.value) { ok, error, needsSetup ->
                verifyLoading.value = false
                if (ok) {
                    adminPanelVerified.value = true
                } else {
                    // A null error from the view model falls back to a fixed German message.
                    verifyError.value = error ?: "Falsches Backend-Passwort."
                    verifyNeedsSetup.value = needsSetup
                }
            }
        }
    }
    // Disabled while the password is blank or a request is pending, so a second request cannot
    // start before the callback clears loading.
    Button(
        onClick = onClick,
        enabled = verifyPassword.value.isNotBlank() && !verifyLoading.value
    ) { VerifyButtonContent(verifyLoading) }
}
