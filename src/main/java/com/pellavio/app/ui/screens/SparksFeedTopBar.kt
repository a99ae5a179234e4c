/*
 * Draws the sparks feed top bar over a pager of sparks. The back button calls onNavigateBack
 * directly. The cast button shows only while castAvailable is true. When castConnected is true,
 * clicking it opens the cast status dialog flag. Otherwise it stages the current page's spark
 * media in the view model's castDiscoveryManager and then requests the device picker. The search
 * button sets showSearchOverlay to true, and SparksFeedSearchOverlay clears it on dismiss.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

// Top bar of the sparks feed: back button, optional cast button and search button.
internal class SparksFeedTopBar(
    private val onNavigateBack: () -> Unit,
    private val castConnected: State<Boolean>,
    private val sparks: List<CreatorContentResponse>,
    private val pagerState: PagerState,
    private val viewModel: MainViewModel,
    private val castAvailable: State<Boolean>,
    private val showCastStatusDialog: MutableState<Boolean>,
    private val showSearchOverlay: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = Color.White)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (castAvailable.value) {
                    // The tint shows whether a cast session is connected, and it is re-read on
                    // each recomposition.
                    val castColor = if (castConnected.value) Color(0xFFA8A800) else Color.White
                    // The keys are State and object references, whose identity does not change
                    // when their values do. So the lambda is rebuilt only if one of these objects
                    // is replaced. castConnected.value and pagerState.currentPage are read at
                    // click time, which keeps them current.
                    val castClickAction = remember(castConnected, sparks, pagerState, viewModel) {
                        fun() {
                            if (castConnected.value) {
                                showCastStatusDialog.value = true
                            } else {
                                // getOrNull returns null for an empty list or an out-of-range
                                // page. With three sparks and currentPage 5, nothing is staged,
                                // yet the picker is still requested below.
                                val spark = sparks.getOrNull(pagerState.currentPage)
                                spark?.let {
                                    // The spark id, image URLs and music URL are all set before
                                    // requestDevicePicker. Each relative URL is passed through
                                    // toAbsoluteUrl, and a null image list or music URL stays
                                    // null.
                                    viewModel.castDiscoveryManager.setPendingCastSparkId(spark.id)
                                    viewModel.castDiscoveryManager.setPendingCastImageUrls(spark.sparkImageUrls?.map { url -> viewModel.toAbsoluteUrl(url) })
                                    viewModel.castDiscoveryManager.setPendingCastMusicUrl(spark.musicUrl?.let { url -> viewModel.toAbsoluteUrl(url) })
                                }
                                viewModel.castDiscoveryManager.requestDevicePicker()
                            }
                        }
                    }
                    IconButton(onClick = castClickAction) {
                        Icon(imageVector = Icons.Filled.Cast, contentDescription = "Im TV ansehen", tint = castColor, modifier = Modifier.size(28.dp))
                    }
                }
                // Created once with no keys. It only writes true into the captured overlay flag.
                IconButton(onClick = remember {
                    fun() {
                        showSearchOverlay.value = true
                    }
                }) {
                    Icon(imageVector = Icons.Filled.Search, contentDescription = "Suchen", tint = Color.White)
                }
            }
        }
    }
}
