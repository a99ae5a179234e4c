/*
 * Bundles everything the member profile dialog needs into one object and lays it out in a
 * Scaffold. The display name and onDismiss go to the top bar. The remaining fields go to the
 * content, together with the padding the Scaffold computes. The mutable state holders are passed
 * on as holders, so the content can write to them and the owner sees the changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel

/** State captured by the member profile dialog's scaffold. */
internal class GroupMemberProfileDialogScaffold(
    val displayName: String,
    val onDismiss: () -> Unit,
    val tabs: List<String>,
    val pagerState: PagerState,
    val avatarUrl: String?,
    val memberInfo: GroupMemberInfo?,
    val showEnlargedGroupAvatar: MutableState<Boolean>,
    val selectedTab: MutableIntState,
    val groupedMedia: Map<String, List<MessageEntity>>,
    val viewModel: MainViewModel,
    val mediaActionMessage: MutableState<MessageEntity?>,
    val mediaActionUrl: MutableState<String?>,
)

/** Top app bar + content */
@Composable
internal operator fun GroupMemberProfileDialogScaffold.invoke() {
    /**
     * innerPadding reserves the top bar's height, so the content does not draw beneath it. The
     * arguments are positional, so their order must follow GroupMemberProfileDialogContent's
     * parameter list.
     */
    Scaffold(
        topBar = { GroupMemberProfileDialogTopBar(displayName, onDismiss) },
        content = { innerPadding ->
            GroupMemberProfileDialogContent(
                innerPadding,
                tabs,
                pagerState,
                avatarUrl,
                displayName,
                memberInfo,
                showEnlargedGroupAvatar,
                selectedTab,
                groupedMedia,
                viewModel,
                mediaActionMessage,
                mediaActionUrl,
            )
        },
    )
}
