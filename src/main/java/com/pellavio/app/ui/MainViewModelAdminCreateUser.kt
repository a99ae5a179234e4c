/*
 * Creates a user through the admin API and reports the result twice: as a German message in a
 * state value and through onDone, which runs on the main dispatcher with a success flag and the
 * same text.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.AdminCreateUserRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runAdminCreateUser(
    fakeNumber: String, name: String, password: String,
    phoneNumber: String?, isAdmin: Boolean, isModerator: Boolean,
    isCreator: Boolean, onDone: (Boolean, String) -> Unit,
) {
    try {
        val r = apiService.adminCreateUser(
            AdminCreateUserRequest(
                fakeNumber, name,
                password, phoneNumber?.takeIf { it.isNotBlank() },
                isAdmin, isModerator, isCreator,
            ),
        )
        if (r.isSuccessful) {
            _adminCreateUserMessage.value = "User angelegt ✓"
            withContext(Dispatchers.Main) { onDone(true, "User angelegt ✓") }
        } else {
            // Uses the server's error body text, or the HTTP status code when there is no body.
            val msg = "Fehler: ${r.errorBody()?.string() ?: r.code()}"
            _adminCreateUserMessage.value = msg
            withContext(Dispatchers.Main) { onDone(false, msg) }
        }
    } catch (e: Exception) {
        val msg = "Fehler: ${e.message}"
        _adminCreateUserMessage.value = msg
        withContext(Dispatchers.Main) { onDone(false, msg) }
    }
}
