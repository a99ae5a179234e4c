/*
 * Reports a visit to a nearby profile; exceptions are silently ignored.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.runTrackNearbyProfileVisit(userId: String) {
    try { apiService.trackNearbyProfileVisit(userId) } catch (_: Exception) { }
}
