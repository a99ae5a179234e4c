/*
 * Builds the creator dashboard as one lazy list: a header, a stats block and a tab header, then
 * the rows for the selected tab. The class holds the state holders it is given and reads their
 * values only while the list is being built. The list-building lambda is remembered by `invoke`
 * and passed to `LazyColumn`, which calls `lazyColumnContent` to emit the items.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.data.network.CreatorProfileResponse

class CreatorsDashboardContent(
    private val creatorProfile: State<CreatorProfileResponse?>,
    private val currentUser: State<UserEntity?>,
    private val onNavigateToPayout: () -> Unit,
    private val diamonds: State<Int>,
    private val subscriptionPrice: State<Int>,
    private val tabs: List<String>,
    private val creatorContent: State<List<CreatorContentResponse>>,
    private val navController: NavController,
    private val creatorSparks: State<List<CreatorContentResponse>>,
    private val showBannerHint: MutableState<Boolean>,
    private val showAvatarHint: MutableState<Boolean>,
    private val showPriceDialog: MutableState<Boolean>,
    private val usernameInput: MutableState<String>,
    private val showUsernameDialog: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val deleteTargetContent: MutableState<CreatorContentResponse?>,
) {
    /**
     * Items are emitted in a fixed order, so the header, stats and tab header always stay above
     * the tab rows.
     */
    private fun LazyListScope.lazyColumnContent() {
        item {
            CreatorsDashboardHeader(creatorProfile, currentUser, showBannerHint, showAvatarHint)
        }

        item {
            CreatorsDashboardStats(
                creatorProfile,
                onNavigateToPayout,
                currentUser,
                diamonds,
                showPriceDialog,
                subscriptionPrice,
                usernameInput,
                showUsernameDialog
            )
        }

        item {
            // The tab header object is given this item's scope through `content(this)`, so it
            // draws inside the same list item.
            CreatorsDashboardTabHeader(selectedTab, tabs).content(this)
        }

        // Tab 0 shows creator content and tab 1 shows sparks; any other index adds nothing below
        // the tab header.
        when (selectedTab.intValue) {
            0 -> {
                // An empty list produces one placeholder item instead of zero rows, so the tab
                // never looks blank.
                if (creatorContent.value.isEmpty()) {
                    item {
                        CreatorsDashboardEmptyContent()
                    }
                } else {
                    // The list is read once, so the item count and the index lookups inside each
                    // row use the same snapshot.
                    val list = creatorContent.value
                    // Each row gets the whole list and its index, for example index 2 of a 5-item
                    // list, and looks up its own entry.
                    items(list.size) { i ->
                        CreatorDashboardContentItem(list, navController, deleteTargetContent).content(this, i)
                    }
                }
            }

            1 -> {
                if (creatorSparks.value.isEmpty()) {
                    item {
                        CreatorsDashboardEmptySparks()
                    }
                } else {
                    val list = creatorSparks.value
                    // The sparks header appears only when there is at least one spark, as a
                    // separate item above the spark rows.
                    item { SparksHeader(list) }
                    items(list.size) { i ->
                        SparkItemContent(list, navController, deleteTargetContent).content(this, i)
                    }
                }
            }
        }
    }

    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        val modifier = Modifier.fillMaxSize().padding(innerPadding)
        // The keys are the holder objects, not their values, because the lambda reads each value
        // when it runs.
        val content: LazyListScope.() -> Unit = remember(
            creatorProfile,
            currentUser,
            onNavigateToPayout,
            diamonds,
            subscriptionPrice,
            tabs,
            creatorContent,
            navController,
            creatorSparks
        ) {
            { lazyColumnContent() }
        }
        LazyColumn(
            modifier = modifier,
            content = content,
        )
    }
}
