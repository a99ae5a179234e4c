/*
 * Renders a text button that closes the promote dialog by setting the shared state to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * "Abbrechen" button of the failover-promote confirm dialog. Sets
 * [showPromoteConfirm] false on tap.
 */
internal class PromoteDismissButtonContent(
    private val showPromoteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Lambda is remembered with no keys, so it is built once.
        val onClick = remember { { showPromoteConfirm.value = false } }
        TextButton(onClick = onClick) {
            Text("Abbrechen")
        }
    }
}
