/*
 * Draws one Tab per name in tabs, labelled with that name's message count from groupedMedia. The
 * chosen tab's position lives in the caller's selectedTab state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import com.pellavio.app.data.local.MessageEntity

class GroupMediaTabs(
    private val tabs: List<String>,
    private val groupedMedia: Map<String, List<MessageEntity>>,
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        tabs.forEachIndexed { index, tab ->
            val count = groupedMedia[tab]?.size ?: 0
            val isSelected = selectedTab.intValue == index

            Tab(
                selected = isSelected,
                onClick = remember(index) { { selectedTab.intValue = index } },
                text = { GroupMediaTabLabel(tab, count) }
            )
        }
    }
}
