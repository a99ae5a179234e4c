/*
 * Posts a text or media message to a VIP thread through the API, then reports the outcome on the
 * main thread. On a successful response with a body, the response is applied before the callback
 * runs, so listeners see updated state first. Any exception is logged and reported as false.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadMessageCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class CreateVipThreadMessageTask(
    private val viewModel: MainViewModel,
    private val threadId: String,
    private val content: String,
    private val mediaUrl: String?,
    private val mediaType: String?,
    private val onDone: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val response = viewModel.apiService.createThreadMessage(
                threadId,
                VipThreadMessageCreate(content, mediaUrl, mediaType),
            )
            // A successful status with an empty body still counts as failure.
            val success = response.isSuccessful && response.body() != null
            if (success) {
                withContext(Dispatchers.Main) {
                    CreateVipThreadMessageApplyResponse(viewModel, response.body()!!, threadId)(this)
                }
            }
            withContext(Dispatchers.Main) {
                CreateVipThreadMessageOnDoneSuccess(onDone, success)(this)
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("createVipThreadMessage: ${e.message}")
            withContext(Dispatchers.Main) { CreateVipThreadMessageOnDoneFailure(onDone)(this) }
        }
    }
}
