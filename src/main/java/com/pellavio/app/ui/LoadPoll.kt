/*
 * Publishes the locally cached poll at once and then refreshes it from the API. A successful
 * response is turned into a PollEntity, with options, results and userVotes stored as Gson JSON.
 * It is saved to pollDao and then published. On any failure the cached value, possibly null, stays
 * visible.
 */
package com.pellavio.app.ui

import com.google.gson.Gson
import com.pellavio.app.data.local.PollEntity
import timber.log.Timber

internal class LoadPoll(private val model: MainViewModel, private val pollId: String) {
    suspend fun run() {
        // This is null when the poll is not cached yet.
        model._currentPoll.value = model.pollDao.getPollById(pollId)
        try {
            val response = model.apiService.getPoll(pollId)
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!
                val entity = PollEntity(
                    id = data.id,
                    question = data.question,
                    optionsJson = Gson().toJson(data.options),
                    resultsJson = Gson().toJson(data.results),
                    createdBy = data.createdBy,
                    receiverId = data.receiverId,
                    userVote = data.userVote ?: -1,
                    allowMultipleChoice = data.allowMultipleChoice,
                    userVotesJson = Gson().toJson(data.userVotes),
                    timestamp = System.currentTimeMillis()
                )
                model.pollDao.insertPoll(entity)
                model._currentPoll.value = entity
            }
        } catch (e: Exception) {
            Timber.tag("Poll").e(e, "loadPoll failed")
        }
    }
}
