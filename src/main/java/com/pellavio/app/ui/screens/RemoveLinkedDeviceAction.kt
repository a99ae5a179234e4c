/*
 * A no-argument callback that asks the view model to remove one linked device, identified by the
 * device's id.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LinkedDevice
import com.pellavio.app.ui.MainViewModel

internal class RemoveLinkedDeviceAction(
    private val viewModel: MainViewModel,
    private val device: LinkedDevice,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.removeLinkedDevice(device.id)
    }
}
