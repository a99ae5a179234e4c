/*
 * Shows three radio rows, each pairing a fixed mode key with a localized label, and writes the
 * tapped row's key into the caller's selectedMode state. The rows keep no state of their own.
 * Every row reads and writes the same MutableState, so only one radio can appear selected at a
 * time.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun NearbyImageSendDialogModeOptions(selectedMode: MutableState<String>) {
    Column {
        // The keys, not the labels, are what get stored. If selectedMode holds any other value, no
        // radio shows as selected.
        listOf(
            "once" to stringResource(R.string.nearby_chat_view_once),
            "twice" to stringResource(R.string.nearby_chat_view_twice),
            "permanent" to stringResource(R.string.nearby_chat_view_permanent)
        ).forEach { (mode, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedMode.value = mode }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the whole row and the radio itself set the same key, so tapping the label
                // also selects the option.
                RadioButton(
                    selected = selectedMode.value == mode,
                    onClick = { selectedMode.value = mode }
                )
                // Keeps an 8dp gap between the radio and its label.
                Spacer(Modifier.width(8.dp))
                Text(label)
            }
        }
    }
}
