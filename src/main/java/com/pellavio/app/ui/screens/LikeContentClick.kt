/*
 * Click handler that passes the bound item's id to the view model's likeContent call when invoked.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.likeContent

class `LikeContentClick`(
	private val viewModel: MainViewModel,
	private val item: CreatorContentResponse
) : () -> Unit {
	override fun invoke(): kotlin.Unit {
					viewModel.likeContent(item.id)
	}
}
