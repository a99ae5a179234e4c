/*
 * Shows a gift amount as plain 12 sp text. It can only be invoked with a RowScope receiver,
 * because invoke extends RowScope.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SparkGiftAmountText(private val amount: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = amount.toString(),
            fontSize = 12.sp
        )
    }
}
