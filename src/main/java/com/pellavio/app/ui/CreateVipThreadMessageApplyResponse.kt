package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadMessageResponse
import kotlinx.coroutines.CoroutineScope

internal class CreateVipThreadMessageApplyResponse(
    private val viewModel: MainViewModel,
    private val message: VipThreadMessageResponse,
    private val threadId: String,
) {
    /**
     * Hängt den neuen Beitrag an die offene Beitragsliste an (URLs absolut wie beim Laden) und
     * zählt im Thread eine Antwort mehr. Ein Beitrag, der schon in der Liste steht, wird nicht
     * doppelt angehängt.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val resolved = message.copy(
            authorProfileImageUrl = message.authorProfileImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) },
            mediaUrl = message.mediaUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) },
        )
        val messages = viewModel._vipThreadMessages.value
        if (messages.none { it.id == resolved.id }) viewModel._vipThreadMessages.value = messages + resolved
        viewModel._vipThreads.value = viewModel._vipThreads.value.map { thread ->
            if (thread.id == threadId) {
                thread.copy(repliesCount = thread.repliesCount + 1, lastReplyAt = resolved.createdAt ?: thread.lastReplyAt)
            } else thread
        }
    }
}
