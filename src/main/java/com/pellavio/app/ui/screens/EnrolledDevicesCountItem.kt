/*
 * Shows the header for the enrolled-devices section of a lazy list: a small gap, then a label with
 * the current count in parentheses.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.pellavio.app.data.network.DeviceListItem

internal class EnrolledDevicesCountItem(
    private val enrolledDevices: State<List<DeviceListItem>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The 8 dp spacer separates this header from whatever comes before it in the list.
        Spacer(Modifier.height(8.dp))
        // The count is read from enrolledDevices.value, so a change to that state recomposes the
        // header. With three entries it reads "Multi-Device E2EE (3)".
        Text(
            text = "Multi-Device E2EE (${enrolledDevices.value.size})",
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
