/*
 * Refreshes the visitor-subscription flag and then the list of profile visitors, one request after
 * the other.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.loadNearbyProfileVisitors() {
    viewModelScope.launch {
        try {
            val sub = apiService.getNearbyVisitorsSubscriptionStatus()
            // A missing body counts as not subscribed. If this request throws, the visitor list is
            // not fetched.
            if (sub.isSuccessful) _hasVisitorsSubscription.value = sub.body()?.subscribed == true
            val response = apiService.getNearbyProfileVisitors()
            if (response.isSuccessful) _nearbyProfileVisitors.value = response.body() ?: emptyList()
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "loadNearbyProfileVisitors fehlgeschlagen")
        }
    }
}
