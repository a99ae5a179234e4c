/*
 * Asks the server which phone numbers belong to users and publishes the matches, with a loading
 * flag set around the call.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.lookupPhoneContacts(numbers: List<String>) {
    _phoneLookupLoading.value = true
    try {
        val resp = apiService.lookupPhoneContacts(mapOf("phone_numbers" to numbers))
        if (resp.isSuccessful) {
            // Non-success responses leave the previous matches in place.
            _phoneLookupMatches.value = resp.body()?.matches ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_CONTACTS").e(e, "Phone lookup failed")
    } finally {
        _phoneLookupLoading.value = false
    }
}
