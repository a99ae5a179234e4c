/*
 * Renders one feed entry for a lazy list: the index picks a CreatorContentResponse, and four click
 * callbacks built from it are passed to VipFeedCard. The purchase, profile and share callbacks
 * receive the screen's MutableState holders, so card clicks update state owned outside this class.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

class VipFeedItemContent(

    private val items: List<CreatorContentResponse>,

    private val viewModel: MainViewModel,

    private val navController: NavController,

    private val purchaseItem: MutableState<CreatorContentResponse?>,

    private val showCreatorProfile: MutableState<CreatorContentResponse?>,

    private val shareItem: MutableState<CreatorContentResponse?>

) {

        @Composable
        operator fun invoke(p1: LazyItemScope, p2: Int) {
            // p2 must be a valid index into items, or List.get throws IndexOutOfBoundsException.
            var item = items[p2]
            // remember returns the same callback across recompositions until one of its keys
            // changes, so VipFeedCard keeps receiving stable lambdas.
            var onPurchase: () -> Unit = remember(item, viewModel, navController) {
                CreatorPurchaseAction(item, viewModel, navController, purchaseItem)
            }

            var onMessage: () -> Unit = remember(viewModel, item) { CreatorMessageAction(viewModel, item) }
            var onShowProfile: () -> Unit = remember(item) { ShowCreatorProfileClick(item, showCreatorProfile) }

            var onShareClick: () -> Unit = remember(item) { ShareItemClick(item, shareItem) }
            VipFeedCard(item, onPurchase, onMessage, onShowProfile, onShareClick)
        }

}
