/*
 * Appends a message to _vipThreadMessages without a network call and raises repliesCount by one
 * only on the thread whose id matches threadId.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadMessageResponse

internal suspend fun MainViewModel.createVipThreadMessage(
    newMsg: VipThreadMessageResponse,
    threadId: String,
) {
    _vipThreadMessages.value = _vipThreadMessages.value + newMsg
    _vipThreads.value = _vipThreads.value.map { t ->
        if (t.id == threadId) t.copy(repliesCount = t.repliesCount + 1) else t
    }
}
