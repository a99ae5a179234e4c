/*
 * Click handler that writes the bound item into the shareItem Compose state, so readers of that
 * state recompose.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

class `ShareItemClick`(
	private val item: CreatorContentResponse,
	private val shareItem: androidx.compose.runtime.MutableState<CreatorContentResponse?>
) : () -> Unit {
	override fun invoke(): kotlin.Unit {
					shareItem.value = item
	}
}
