/*
 * Creates a poll on the server, then saves the server's copy locally, makes it the current poll
 * and posts a chat message that points to it. A list with fewer than two options is rejected
 * before any request is made. After that check, the loading flag stays set for the whole call and
 * is cleared in finally, and every outcome is reported through _statusMessage.
 */
package com.pellavio.app.ui

import com.google.gson.Gson
import com.pellavio.app.data.local.PollEntity
import com.pellavio.app.data.network.PollCreate
import timber.log.Timber

/**
 * Erstellt eine neue Umfrage im Server und persistiert sie lokal.
 */
internal suspend fun MainViewModel.createPoll(
    question: String,
    options: List<String>,
    receiverId: String,
    allowMultipleChoice: Boolean
) {
    // This returns before _isLoading is set, so the loading flag is never touched for rejected
    // input.
    if (options.size < 2) {
        _statusMessage.value = "Mindestens 2 Optionen erforderlich."
        return
    }
    _isLoading.value = true
    try {
        val resp = apiService.createPoll(
            PollCreate(
                question,
                options,
                receiverId,
                allowMultipleChoice
            )
        )
        if (resp.isSuccessful && resp.body() != null) {
            val p = resp.body()!!
            // Options, results and user votes are stored as JSON strings. The timestamp is the
            // device's time at saving.
            val entity = PollEntity(
                p.id,
                p.question,
                Gson().toJson(p.options),
                Gson().toJson(p.results),
                p.createdBy,
                p.receiverId,
                -1,
                p.allowMultipleChoice,
                Gson().toJson(p.userVotes),
                System.currentTimeMillis()
            )
            pollDao.insertPoll(entity)
            _currentPoll.value = entity
            // The poll reaches the chat as a message that names it.
            val content = org.json.JSONObject().put("poll_id", p.id).put("question", p.question).toString()
            // The last argument is true only when receiverId matches a locally stored group.
            sendStructuredMessage(receiverId, content, "poll", null, groupDao.getGroupById(receiverId) != null)
            _statusMessage.value = "Poll erstellt!"
        } else {
            _statusMessage.value = "Fehler beim Erstellen der Poll."
        }
    } catch (e: Exception) {
        // Failures in insertPoll or sendStructuredMessage also land here. A poll the server
        // already created can therefore still be reported as a network error.
        _statusMessage.value = "Netzwerkfehler: ${e.message}"
        Timber.tag("Poll").e(e, "createPoll failed")
    } finally {
        _isLoading.value = false
    }
}
