/*
 * Increments a shared resend counter, but only while a new-device state is present. A null state
 * leaves the counter unchanged.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.network.NewDeviceState
import kotlinx.coroutines.CoroutineScope

class NewDeviceResendTrigger(private val newDeviceState: State<NewDeviceState?>, private val newDeviceResendKey: MutableState<Int>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                                if (newDeviceState.value != null) newDeviceResendKey.value++
    }
}
