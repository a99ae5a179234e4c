/*
 * Click handler that writes the bound item into the showCreatorProfile Compose state, so readers
 * of that state recompose with it.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

class `ShowCreatorProfileClick`(
	private val item: CreatorContentResponse,
	private val showCreatorProfile: androidx.compose.runtime.MutableState<CreatorContentResponse?>
) : () -> Unit {
	override fun invoke(): kotlin.Unit {
					showCreatorProfile.value = item
	}
}
