/*
 * Asks the server to give final approval to one appointment, stores any returned copy in the view
 * model's appointments map, and reports the outcome to the callback on the main thread.
 */
package com.pellavio.app.ui

internal class FinalAppointmentApproval(private val viewModel: MainViewModel, private val appointmentId: String, private val onResult: (Boolean) -> Unit) {
    suspend operator fun invoke() {
        try {
val response = viewModel.apiService.finalApproveAppointment(appointmentId)
if (response.isSuccessful) {
    // A null body skips the map update but still reports true.
    response.body()?.let { updated ->
        viewModel._appointments.value = viewModel._appointments.value + (updated.id to updated)
    }
kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { onResult(true) }
} else {
kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { onResult(false) }
}
} catch (_: Exception) {
kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { onResult(false) }
}
    }
}
