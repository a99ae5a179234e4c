/*
 * Shows a contact's media as a full-screen column with a scrollable tab row above a horizontal
 * pager. The tab row highlights the index held in selectedTab, while the pager pages through
 * pagerState. Each page hands its index to ContactAllMediaPagerContent together with the same tabs
 * and groupedMedia, so tab position and page index both refer to the same entry in tabs.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

internal class ContactAllMediaDialogContent(
    private val pagerState: PagerState,
    private val selectedTab: MutableIntState,
    private val tabs: List<String>,
    private val groupedMedia: Map<String, List<MessageEntity>>,
    private val viewModel: MainViewModel,
    private val onOpenMedia: (MessageEntity, String) -> Unit
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The padding from the caller is applied before the background, so the padded margin stays
        // unpainted by this color.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Zero edge padding lets the first tab start flush with the left edge.
            ScrollableTabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
                edgePadding = 0.dp
            ) {
                ContactAllMediaTabs(tabs, groupedMedia, selectedTab)
            }
            // A new ContactAllMediaPagerContent is built for each page on every recomposition; it
            // holds no state of its own.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                ContactAllMediaPagerContent(tabs, groupedMedia, viewModel, onOpenMedia)(this, page)
            }
        }
    }
}
