/*
 * Binds a switch to the online-status state. Toggling writes the new value into that state, then
 * reports both privacy flags together through the callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun OnlineStatusSwitch(
    onlineStatusEnabled: MutableState<Boolean>,
    onUpdatePrivacy: (Boolean, Boolean) -> Unit,
    readReceiptsEnabled: MutableState<Boolean>
) {
    val checked = onlineStatusEnabled.value
    val onCheckedChange = remember(onlineStatusEnabled, onUpdatePrivacy, readReceiptsEnabled) {
        { value: Boolean ->
            onlineStatusEnabled.value = value
            // Read receipts are read at click time, so the callback gets their current value
            // rather than the one seen during composition.
            onUpdatePrivacy(value, readReceiptsEnabled.value)
        }
    }
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange
    )
}
