/*
 * Binds a switch to the read-receipts state. Toggling stores the new value, then reports online
 * status and read receipts together through the callback, in that order.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ReadReceiptsSwitch(
    readReceiptsEnabled: MutableState<Boolean>,
    onUpdatePrivacy: (Boolean, Boolean) -> Unit,
    onlineStatusEnabled: MutableState<Boolean>
) {
    val checked = readReceiptsEnabled.value
    val onCheckedChange = remember(readReceiptsEnabled, onUpdatePrivacy, onlineStatusEnabled) {
        { value: Boolean ->
            readReceiptsEnabled.value = value
            // Online status is read from its state at click time, and the new value goes second.
            onUpdatePrivacy(onlineStatusEnabled.value, value)
        }
    }
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange
    )
}
