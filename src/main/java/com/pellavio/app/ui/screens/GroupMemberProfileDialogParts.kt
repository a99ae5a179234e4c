/*
 * Supplies the top bar and body of a group member's profile dialog. The body holds no state of its
 * own. Avatar taps set the caller's showEnlargedGroupAvatar, and the media states are passed on to
 * GroupMemberMediaPage. GroupMemberProfileDialog reads these states in its effect and then resets
 * them. The selected tab index and the pager page stay in step through two LaunchedEffects, each
 * keyed on one of the two values.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.data.network.GroupMemberInfo
import com.pellavio.app.ui.MainViewModel

/** Top bar of a group member's profile: the member's name and the close button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GroupMemberProfileDialogTopBar(displayName: String, onDismiss: () -> Unit) {
    // The name is cut to one line so a long name cannot push the close button out of the bar.
    TopAppBar(
        title = { Text(displayName, fontWeight = FontWeight.Bold, maxLines = 1) },
        navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Schließen") } },
    )
}

/**
 * A group member's profile: picture (a tap enlarges it), name, number and role, then what the
 * member sent in this group, one tab per kind of media. Tabs and pager follow each other.
 */
@Composable
internal fun GroupMemberProfileDialogContent(
    innerPadding: PaddingValues,
    tabs: List<String>,
    pagerState: PagerState,
    avatarUrl: String?,
    displayName: String,
    memberInfo: GroupMemberInfo?,
    showEnlargedGroupAvatar: MutableState<Boolean>,
    selectedTab: MutableIntState,
    groupedMedia: Map<String, List<MessageEntity>>,
    viewModel: MainViewModel,
    mediaActionMessage: MutableState<MessageEntity?>,
    mediaActionUrl: MutableState<String?>,
) {
    // This effect restarts on every tab change, and a restart cancels a previous scroll still
    // running.
    LaunchedEffect(selectedTab.intValue) { GroupInfoScreenPagerScroll(pagerState, selectedTab)() }
    // This effect runs when the pager settles on a page, so a swipe also updates the selected tab.
    LaunchedEffect(pagerState.currentPage) { GroupInfoScreenSelectedTabSync(pagerState, selectedTab)() }
    Column(Modifier.fillMaxSize().padding(innerPadding)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Clicks are disabled without a picture, so the placeholder cannot open an empty
            // viewer.
            Box(Modifier.clickable(enabled = avatarUrl != null) { showEnlargedGroupAvatar.value = true }) {
                ContactlistAvatar(avatarUrl, displayName, viewModel, size = 96.dp)
            }
            Spacer(Modifier.height(8.dp))
            Text(displayName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // Missing parts are dropped, and any role other than "admin" shows "Mitglied". For
            // example, no number with role "admin" gives "Admin", and with both null no details
            // line is drawn.
            val details = listOfNotNull(memberInfo?.fakeNumber, memberInfo?.role?.let { if (it == "admin") "Admin" else "Mitglied" })
            if (details.isNotEmpty()) Text(details.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // Each tab shows its entry count from groupedMedia.
        ScrollableTabRow(selectedTabIndex = selectedTab.intValue, edgePadding = 8.dp) { GroupMediaTabs(tabs, groupedMedia, selectedTab)() }
        // weight(1f) gives the pager the height left under the header and the tab row.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
            GroupMemberMediaPage(page, tabs, groupedMedia, viewModel, mediaActionMessage, mediaActionUrl)
        }
    }
}
