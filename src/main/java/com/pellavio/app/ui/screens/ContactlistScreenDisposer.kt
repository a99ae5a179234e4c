/*
 * Effect cleanup object: when disposed, it tells the view model the contact list is no longer
 * visible.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

class ContactlistScreenDisposer(
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setContactListVisible(false)
    }
}
