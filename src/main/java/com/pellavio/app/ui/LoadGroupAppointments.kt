/*
 * Merges one group's appointments into the shared _appointments map, keyed by appointment id, so
 * entries already in the map stay.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadGroupAppointments(groupId: String) {
    try {
        val response = apiService.getGroupAppointments(groupId)
        if (response.isSuccessful) {
            for (apt in response.body() ?: emptyList()) {
                // Adding a pair whose id already exists replaces that entry, so reloading a group
                // updates its appointments.
                _appointments.value = _appointments.value + (apt.id to apt)
            }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadGroupAppointments fehlgeschlagen: ${e.message}")
    }
}
