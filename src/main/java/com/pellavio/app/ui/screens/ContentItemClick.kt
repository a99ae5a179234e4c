/*
 * Decides what a click on a content item does, checking in order: spark media types go to the
 * Sparks feed, a zero styxCost opens the content view, and anything else is handed to the caller
 * through purchaseItem.
 */
package com.pellavio.app.ui.screens

import androidx.navigation.NavController

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

class `ContentItemClick`(
	private val item: CreatorContentResponse,
	private val viewModel: MainViewModel,
	private val navController: NavController,
	private val purchaseItem: androidx.compose.runtime.MutableState<CreatorContentResponse?>
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
	override fun invoke(): kotlin.Unit {
			// Handle Spark items separately - navigate to Sparks feed
					val isSpark = item.mediaType == "spark" || item.mediaType == "image_spark"
			if (isSpark) {
				// Store the spark ID and navigate to Sparks tab
				viewModel.setPendingSparkId(item.id)
				navController.navigate("sparks_feed") {
					// launchSingleTop reuses the feed entry if it is already on top, so repeated
					// taps do not stack copies.
					launchSingleTop = true
				}
			} else if (item.styxCost == 0) {
				navController.navigate("content_view/${item.id}")
			} else {
				purchaseItem.value = item
			}
	}
}
