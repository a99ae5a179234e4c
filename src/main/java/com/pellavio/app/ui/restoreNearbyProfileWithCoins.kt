/*
 * Spends coins on the server to bring back one hidden nearby profile, then mirrors the result
 * locally. The request runs in viewModelScope. Any non-success HTTP reply reports an error and
 * changes no local state; status 402 gets its own not-enough-coins message. On success, the user's
 * coin balance is written to both the database and _currentUser. The profile then moves from the
 * hidden list back to the nearby list before onSuccess runs. Any thrown exception is reported as a
 * network error.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.NearbyRestoreRequest

import kotlinx.coroutines.launch

fun MainViewModel.restoreNearbyProfileWithCoins(
        targetUserId: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = apiService.restoreNearbyProfileWithCoins(
                    NearbyRestoreRequest(targetUserId)
                )
                if (!response.isSuccessful) {
                    if (response.code() == 402) {
                        onError("Nicht genug Styx-Coins (min. 5 benötigt)")
                    } else {
                        onError("Fehler beim Wiederherstellen")
                    }
                    return@launch
                }
                val body = response.body()
                // The field is accepted as any Number, so a JSON value parsed as 12.0 becomes 12.
                // A missing, null or non-numeric field gives null, which leads to the local
                // deduction below.
                val styxRemaining = (body?.get("styx_remaining") as? Number)?.toInt()
                val u = _currentUser.value
                if (u != null) {
                    // Without a server value, deduct the restore cost locally
                    val updated = u.copy(styx = styxRemaining ?: (u.styx - 5))
                    userDao.insertUser(updated)
                    _currentUser.value = updated
                }
                removeHiddenNearbyId(targetUserId)
                // The profile is looked up after its ID has left the hidden-ID set. If no hidden
                // profile with this ID is held in memory, the nearby list stays as it is.
                val localProfile = _hiddenNearbyProfiles.value.firstOrNull { it.userId == targetUserId }
                if (localProfile != null) {
                    _hiddenNearbyProfiles.value = _hiddenNearbyProfiles.value.filter { it.userId != targetUserId }
                    _nearbyProfiles.value = _nearbyProfiles.value + localProfile
                }
                onSuccess()
            } catch (e: Exception) {
                onError("Netzwerkfehler")
            }
        }
    }
