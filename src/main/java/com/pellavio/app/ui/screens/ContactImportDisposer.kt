/*
 * A DisposableEffect result that clears the view model's phone lookup when the effect leaves
 * composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

internal class ContactImportDisposer(
    private val viewModel: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearPhoneLookup()
    }
}
