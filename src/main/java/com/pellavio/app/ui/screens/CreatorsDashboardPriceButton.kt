/*
 * Renders the Save button of the subscription price dialog. A click parses the typed price, starts
 * a settings update in the view model's scope and closes the dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.updateCreatorSettings
import kotlinx.coroutines.launch

class CreatorsDashboardPriceButton(
    private val subscriptionPrice: State<Int>,
    private val viewModel: MainViewModel,
    private val priceInput: MutableState<String>,
    private val showPriceDialog: MutableState<Boolean>
) {
    private fun onPriceSave(
        model: MainViewModel,
        priceInput: MutableState<String>,
        subscriptionPrice: State<Int>,
        showPriceDialog: MutableState<Boolean>
    ) {
        // Falls back to the current price when the input is not a number
        val parsed = priceInput.value.toIntOrNull()
        // Text that is not a number, such as "abc", makes this resend the current price, for
        // example 500.
        val value = parsed ?: subscriptionPrice.value
        // A negative entry such as "-5" sends nothing and leaves the dialog open.
        if (value >= 0) {
            // The update runs in the view model's scope, so it can continue after the dialog
            // leaves. The other two settings are sent as null, and the dialog closes without
            // waiting for the result.
            model.viewModelScope.launch { model.updateCreatorSettings(value, null, null) {} }
            showPriceDialog.value = false
        }
    }

    @Composable
    operator fun invoke() {
        // `priceInput` is read when the click happens, so the latest typed text is used even
        // though the lambda is remembered.
        val onClick: () -> Unit = remember(subscriptionPrice, viewModel) {
            {
                onPriceSave(
                    viewModel,
                    priceInput,
                    subscriptionPrice,
                    showPriceDialog
                )
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(stringResource(R.string.creator_dash_save_button)) }
        )
    }
}
