/*
 * Renders the heading above the known-devices list, with the number of devices currently held in
 * the observed state in its label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.KnownDeviceItem

internal class KnownDevicesHeader(
    private val knownDevices: State<List<KnownDeviceItem>>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        // Reading knownDevices.value during composition subscribes this header to the state, so
        // the count updates when the list is replaced; an empty list shows (0).
        Text(
            text = "Verbundene Geräte (${knownDevices.value.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
