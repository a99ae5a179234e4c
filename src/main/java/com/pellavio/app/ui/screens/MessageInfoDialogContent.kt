/*
 * Holds the data for a message-details dialog and draws it as a card. Content lays out a
 * full-width Surface inset 16dp on each side and passes every constructor value unchanged to
 * MessageInfoDialogBody inside it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.data.network.GroupMessageReadEntry

/**
 * 消息详情弹窗的卡片容器：全宽、两侧留白的圆角 Surface，具体内容交给 `MessageInfoDialogBody` 展示。
 */
internal class MessageInfoDialogContent(
    private val groupMessageReads: List<GroupMessageReadEntry>,
    private val members: List<GroupMemberInfo>,
    private val onDismiss: () -> Unit,
    private val currentUserInfo: State<UserEntity?>,
    private val selectedMessage: MessageEntity
) {
    @Composable
    fun Content() {
        // Shadow elevation is zero and the border is null, so only the tonal-elevation tint and
        // the 16dp rounded corners set the card apart from what lies behind it.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 4.dp,
            shadowElevation = 0.dp,
            border = null
        ) {
            // currentUserInfo is passed down as a State rather than its value, and this card never
            // reads it itself.
            com.pellavio.app.ui.screens.MessageInfoDialogBody(
                groupMessageReads = groupMessageReads,
                members = members,
                onDismiss = onDismiss,
                currentUserInfo = currentUserInfo,
                selectedMessage = selectedMessage
            )
        }
    }
}
