/*
 * Sends an anonymous question for a profile. On a successful response it reloads that profile's
 * question list, increments a persisted sent count and calls onSuccess. Error responses and
 * exceptions both go to onError with a message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyAnonQuestionCreate

internal suspend fun MainViewModel.askNearbyAnonQuestion(
    profileUserId: String,
    question: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val resp = apiService.askAnonQuestion(profileUserId, NearbyAnonQuestionCreate(question))
        if (resp.isSuccessful) {
            loadNearbyAnonQuestions(profileUserId) // Liste aktualisieren
            val newCount = prefsRepository.incrementNearbyQuestionsSent()
            // The equality check fires the notification once, when the count reaches exactly 100,
            // and only while WebSocket notifications are not muted.
            if (newCount == 100 && !getMuteWsNotifications()) {
                notificationHelper.showNearby100QuestionsNotification()
            }
            onSuccess()
        } else {
            onError("Fehler beim Senden der Frage")
        }
    } catch (e: Exception) {
        onError(e.message ?: "Unbekannter Fehler")
    }
}
