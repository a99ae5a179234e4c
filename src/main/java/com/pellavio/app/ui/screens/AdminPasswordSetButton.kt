/*
 * Submits the new admin panel password. The button is enabled only while the caller's pwValid
 * holds and both fields match, so "abc" against "abd" keeps it disabled.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
internal fun AdminPasswordSetButton(
    onSetAdminPanelPassword: ((String) -> Unit)?,
    pwValid: Boolean,
    newPw: MutableState<String>,
    confirmPw: MutableState<String>
) {
    val newP by newPw
    val confirmP by confirmPw
    Button(
        onClick = remember(onSetAdminPanelPassword) {
            {
                // The value is read at click time rather than through newP, because the remembered
                // lambda is rebuilt only when the callback changes and would otherwise keep a
                // stale value.
                onSetAdminPanelPassword?.invoke(newPw.value)
                Unit
            }
        },
        enabled = pwValid && newP == confirmP
    ) {
        Text("Setzen")
    }
}
