package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class NewDeviceMessengerPoller(private val viewModel: MainViewModel) : suspend (CoroutineScope) -> Unit {
    // Polls every 2 s while a new-device flow is active and the status stays "pending".
    override suspend fun invoke(scope: CoroutineScope) {
                while (true) {
                    // Rechecked before every request, so clearing the state stops polling without
                    // another call.
                    if (viewModel.newDeviceState.value == null) break
                    val status = viewModel.pollNewDeviceMessengerAuth()
                    if (status != "pending") break
                    // delay is cancellable, so cancelling the caller's scope also ends the loop.
                    delay(2000)
                }
    }
}
