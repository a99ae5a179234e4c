/*
 * A callable with no arguments that, when invoked, starts markNearbyMessageViewed for the captured
 * message's id.
 */
package com.pellavio.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.NearbyMessage
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.markNearbyMessageViewed
import kotlinx.coroutines.launch

/** Action to mark a nearby message as viewed. */
internal class MarkMessageViewedAction(
    private val viewModel: MainViewModel,
    private val msg: NearbyMessage
) : () -> Unit {
    override fun invoke() {
        // viewModelScope ties this work to the view model, so it is cancelled once the view model
        // is cleared.
        viewModel.viewModelScope.launch { viewModel.markNearbyMessageViewed(msg.id) }
    }
}
