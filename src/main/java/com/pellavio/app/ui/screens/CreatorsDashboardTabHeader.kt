/*
 * Renders a Material tab row with a divider below it as a single lazy list item, bound to a shared
 * selected-tab index. Both reading and writing go through the same MutableIntState, so a tab click
 * recomposes this header and anything else that reads the index.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class CreatorsDashboardTabHeader(
    private val selectedTab: MutableIntState,
    private val tabs: List<String>
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        TabRow(
            selectedTabIndex = selectedTab.intValue,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary
        ) {
            // Tabs are emitted in list order, so the index written on click is the same position
            // that TabRow highlights.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab.intValue == index,
                    onClick = { selectedTab.intValue = index },
                    text = { Text(title) }
                )
            }
        }
        HorizontalDivider()
    }
}
