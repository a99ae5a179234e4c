/*
 * Draws the two VIP tabs, content at index 0 and discussion at index 1, both driven by the shared
 * selectedVipTab state that TopAppBarActions also reads.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pellavio.app.data.network.VipDiscussionResponse

class `VipTabs`(
	private val selectedVipTab: androidx.compose.runtime.MutableIntState,
	private val selectedDiscussion: androidx.compose.runtime.MutableState<VipDiscussionResponse?>
) {
	@Composable
	fun invoke(): kotlin.Unit {
					// Every tab click also clears selectedDiscussion, so switching tabs or
					// re-tapping the current one drops any open discussion.
					Tab(
				selected = selectedVipTab.intValue == 0,
				onClick = { 
					selectedVipTab.intValue = 0
					selectedDiscussion.value = null
				},
				text = { 
					Text(
						"VIP Content", 
						fontSize = 13.sp, 
						maxLines = 1, 
						softWrap = false
					) 
				}
			)
			Tab(
				selected = selectedVipTab.intValue == 1,
				onClick = { 
					selectedVipTab.intValue = 1
					selectedDiscussion.value = null
				},
				text = { 
					Text(
						"VIP Discussion", 
						fontSize = 13.sp, 
						maxLines = 1, 
						softWrap = false
					) 
				}
			)
	}
}
