/*
 * Labels the PIN button from the shared pinSet state: "Ändern" once a PIN exists, otherwise
 * "Festlegen".
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PinButtonLabelContent(
    private val pinSet: MutableState<Boolean>
) {
    @Composable
    fun RowScope.invoke() {
        Text(if (pinSet.value) "Ändern" else "Festlegen")
    }
}
