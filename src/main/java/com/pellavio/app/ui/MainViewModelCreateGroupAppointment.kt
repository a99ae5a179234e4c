/*
 * Sends a new group appointment to the API, turning a blank description or location into null. On
 * success the returned appointment is merged into _appointments under its id and the group's
 * messages are reloaded. Every outcome, including exceptions, is reported through onResult on the
 * main dispatcher.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.GroupAppointmentCreateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.createGroupAppointment(
    groupId: String,
    title: String,
    description: String?,
    location: String?,
    proposedDates: List<String>,
    onResult: (success: Boolean) -> Unit
): Unit {
    try {
        val response = apiService.createGroupAppointment(
            groupId,
            GroupAppointmentCreateRequest(
                title = title,
                description = description?.takeIf { it.isNotBlank() },
                location = location?.takeIf { it.isNotBlank() },
                proposedDates = proposedDates,
            )
        )
        if (response.isSuccessful) {
            // A successful response with no body still counts as success; only the map update is
            // skipped.
            response.body()?.let { appt ->
                _appointments.value = _appointments.value + (appt.id to appt)
            }
            loadGroupMessages(groupId)
            withContext(Dispatchers.Main) { onResult(true) }
        } else {
            withContext(Dispatchers.Main) { onResult(false) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createGroupAppointment fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
