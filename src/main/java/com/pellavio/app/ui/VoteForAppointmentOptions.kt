/*
 * Submits votes for several options of one appointment to the API and reports the outcome through
 * onResult on the main dispatcher, so execute must be called from a coroutine.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AppointmentVoteRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VoteForAppointmentOptions(
    private val viewModel: MainViewModel,
    private val appointmentId: String,
    private val optionIds: List<String>,
    private val onResult: (Boolean) -> Unit
) {
    suspend fun execute() {
        try {
            val response = viewModel.apiService.voteForAppointmentOptions(appointmentId, AppointmentVoteRequest(optionIds))
            if (response.isSuccessful) {
                // The returned appointment is put into a new map under its own id, replacing any
                // earlier entry; a successful reply with no body still reports true.
                response.body()?.let { updated ->
                    viewModel._appointments.value = viewModel._appointments.value + (updated.id to updated)
                }
                withContext(Dispatchers.Main) { onResult.invoke(true) }
            } else {
                withContext(Dispatchers.Main) { onResult.invoke(false) }
            }
        } catch (e: Exception) {
            // Any thrown exception, such as a network error, is reported as false instead of being
            // rethrown.
            withContext(Dispatchers.Main) { onResult.invoke(false) }
        }
    }
}
