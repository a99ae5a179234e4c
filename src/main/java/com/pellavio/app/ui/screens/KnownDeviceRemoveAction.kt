/*
 * A no-argument callback that asks the view model to remove the captured known device by its id.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.KnownDeviceItem
import com.pellavio.app.ui.MainViewModel

internal class KnownDeviceRemoveAction(
    private val viewModel: MainViewModel,
    private val device: KnownDeviceItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeKnownDevice(device.id)
    }
}
