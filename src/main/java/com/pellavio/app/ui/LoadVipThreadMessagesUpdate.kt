/*
 * Replaces the thread message state with the list that loadVipThreadMessages has already resolved.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadMessageResponse

internal fun MainViewModel.loadVipThreadMessagesUpdate(resolved: List<VipThreadMessageResponse>) {
            _vipThreadMessages.value = resolved
}
