/*
 * Fills a purchase button's row with an 18 dp spinner with a 2 dp stroke while isProcessing is
 * true, and the label text otherwise. The flag is fixed per instance.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PurchaseDialogButtonContent(
    private val isProcessing: Boolean,
) {

    @Composable
    operator fun invoke(scope: RowScope) = scope.run {
        // The flag is read through the class label because the body runs with the RowScope as
        // receiver.
        if (this@PurchaseDialogButtonContent.isProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("Einzelkauf")
        }
    }

}
