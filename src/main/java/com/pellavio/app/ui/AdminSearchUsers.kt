/*
 * Runs a server-side user search and turns each returned map into an AdminUserResult, stored as
 * the admin search results. An error status or exception keeps the old results and only sets the
 * admin message.
 */
package com.pellavio.app.ui

suspend fun adminSearchUsers(model: MainViewModel, query: String) {
    try {
        val response = model.apiService.adminSearchUsers(query)
        if (response.isSuccessful) {
            // A null body becomes an empty list, so the old results are still replaced.
            model._adminSearchResults.value = (response.body() ?: emptyList()).map { map ->
                MainViewModel.AdminUserResult(
                    id           = map["id"]?.toString() ?: "",
                    fakeNumber   = map["fake_number"]?.toString() ?: "",
                    name         = map["name"]?.toString() ?: "",
                    phone        = map["phone_number"]?.toString(),
                    isAdmin      = map["is_admin"] == true,
                    isModerator  = map["is_moderator"] == true,
                    isCreator    = map["is_creator"] == true,
                    isBlocked    = map["is_blocked"] == true,
                    ageVerified  = map["age_verified"] == true,
                    isOnline     = map["is_online"] == true,
                    createdAt    = map["created_at"]?.toString()
                )
            }
        } else model._adminActionMessage.value = "Suche fehlgeschlagen: ${response.code()}"
    } catch (e: Exception) { model._adminActionMessage.value = "Fehler: ${e.message}" }
}
