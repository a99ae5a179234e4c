/*
 * Calls the same getMyNearbyProfile endpoint as loadMyDatingProfile, but keeps only the gender and
 * age, in two separate state fields.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadMyNearbyProfileForTracking() {
 viewModelScope.launch {
 try {
 val resp = apiService.getMyNearbyProfile()
 if (resp.isSuccessful) {
 // A null body on success sets both fields to null, while HTTP errors leave them unchanged.
 val p = resp.body()
 _myNearbyGender.value = p?.gender
 _myNearbyAge.value    = p?.age
 }
 } catch (e: Exception) { Timber.tag("LETHE_ALGO").w("loadMyNearbyProfileForTracking fehlgeschlagen: ${e.message}") }
 }
}
