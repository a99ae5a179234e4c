/*
 * Shows a lazy-list label with the number of linked devices. It reads a Compose State, so the
 * label keeps up as the list changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.LinkedDevice

internal class ActiveDevicesCountItem(
    private val devices: State<List<LinkedDevice>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Reading devices.value here makes this call recompose whenever the list changes. The list
        // size fills the resource's format argument, so two devices give that string formatted
        // with 2.
        Text(
            text = stringResource(R.string.devices_active_count, devices.value.size),
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
