/*
 * Shows a notification on the lethe_dating channel for a nearby message. The sender id comes from
 * the message, while the name, image, preview and notification id come from the caller.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.NearbyMessage

private suspend fun MainViewModel.showNearbyMessageNotification(
    newMsg: NearbyMessage,
    partnerName: String,
    partnerImg: String?,
    msgPreview: String,
    notifId: Int,
) {
    notificationHelper.showMessageNotification(
        senderId = newMsg.senderId,
        senderName = partnerName,
        profileImg64 = partnerImg,
        msgPreview = msgPreview,
        notifId = notifId,
        channelId = "lethe_dating",
    )
}
