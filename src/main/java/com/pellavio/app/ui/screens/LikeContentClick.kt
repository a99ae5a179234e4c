package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel

class `LikeContentClick`(
	private val viewModel: MainViewModel,
	private val item: CreatorContentResponse
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
	/**
	 * Only the item's id is passed on.
	 */
	override fun invoke(): kotlin.Unit {
					viewModel.likeContent(item.id)
	}
}
