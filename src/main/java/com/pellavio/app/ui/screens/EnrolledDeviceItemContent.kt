/*
 * Draws the enrolled-device row at index i of a lazy list. Its remove button is wired to the view
 * model with that row's device id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.DeviceListItem
import com.pellavio.app.ui.MainViewModel

internal class EnrolledDeviceItemContent(
    private val items: List<DeviceListItem>,
    private val viewModel: MainViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val item = items[i]
        EnrolledDeviceItem(
            device = item,
            onRemove = { viewModel.removeEnrolledDevice(item.deviceId) },
        )
    }
}
