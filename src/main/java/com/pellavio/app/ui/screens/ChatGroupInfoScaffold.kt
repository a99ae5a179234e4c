/*
 * Lays out the group info screen as a Material scaffold. The top bar is built from the group, its
 * id and the dismiss callback. The body gets the scaffold padding and every other argument
 * unchanged. The state holders, such as tab indices, the fullscreen image URL, media action
 * targets and the member pending removal, are the same MutableState objects the caller created, so
 * writes in the body reach the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GroupAppointmentResponse
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel

@Composable
internal fun ChatGroupInfoScaffold(
    group: GroupEntity,
    groupId: String,
    onDismiss: () -> Unit,
    mediaTabs: List<String>,
    pagerState: PagerState,
    members: List<GroupMemberInfo>,
    myUser: State<UserEntity?>,
    viewModel: MainViewModel,
    upcomingAppointments: List<GroupAppointmentResponse>,
    fullscreenImageUrl: MutableState<String?>,
    mainTab: MutableIntState,
    mainTabs: List<String>,
    selectedMediaTab: MutableIntState,
    groupedMedia: Map<String, List<MessageEntity>>,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String>,
    memberToRemoveInfo: MutableState<GroupMemberInfo?>,
) {
    // GroupInfoScreenTopBar returns a composable lambda, which is invoked inside the topBar slot.
    // The padding handed to the body keeps the content clear of that bar.
    Scaffold(
        topBar = { GroupInfoScreenTopBar(group, groupId, onDismiss)() },
    ) { padding ->
        ChatScreenGroupInfoContent(
            padding, mediaTabs, pagerState, group, members, myUser, viewModel, groupId,
            upcomingAppointments, fullscreenImageUrl, mainTab, mainTabs, selectedMediaTab,
            groupedMedia, mediaActionMessage, mediaActionUrl, memberToRemoveInfo,
        )
    }
}
