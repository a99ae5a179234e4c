/*
 * Submits a creator application and reports progress through loading, error and success state
 * holders; on success it refetches the user and copies the returned styx balance into both the
 * stored and the current user.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorApplicationRequest

import org.json.JSONObject

internal suspend fun MainViewModel.submitCreatorApplication(
        bio: String,
        age: Int,
        email: String,
        references: String?,
        contentTypes: List<String>,
    ) {
        // Loading is set and any earlier error is cleared before the request, so a stale message
        // from a previous attempt does not stay visible.
        _creatorApplicationLoading.value = true
        _creatorApplicationError.value   = null
        try {
            val response = apiService.submitCreatorApplication(
                CreatorApplicationRequest(
                    bio,
                    age,
                    email,
                    references?.takeUnless { it.isBlank() },
                    contentTypes,
                )
            )
            if (response.isSuccessful) {
                _creatorApplicationSuccess.value = true
                // STYX-Kontostand sofort ins lokale Profil übernehmen
                try {
                    val meResp = apiService.getMe()
                    if (meResp.isSuccessful) {
                        // These returns leave the whole function, but the finally block still
                        // resets loading; any failure while refreshing the profile is swallowed.
                        val me = meResp.body() ?: return
                        val local = _currentUser.value ?: return
                        val updated = local.copy(styx = me.styx)
                        userDao.insertUser(updated)
                        _currentUser.value = updated
                    }
                } catch (_: Exception) { }
            } else {
                // Uses the detail field of the JSON error body when present; a missing field, or
                // an empty or non-JSON body, yields for example "Fehler 422".
                val errorMsg = try {
                    JSONObject(response.errorBody()?.string() ?: "")
                        .optString("detail", "Fehler ${response.code()}")
                } catch (_: Exception) { "Fehler ${response.code()}" }
                _creatorApplicationError.value = errorMsg
            }
        } catch (e: Exception) {
            _creatorApplicationError.value = "Netzwerkfehler: ${e.message}"
        } finally {
            _creatorApplicationLoading.value = false
        }
    }
