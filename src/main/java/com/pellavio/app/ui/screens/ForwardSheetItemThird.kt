/*
 * Renders one forward-sheet list row. It pairs the target at the given index with a remembered
 * click handler and passes both to ForwardTargetRow.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ForwardSheetItemThird(
    private val items: List<ForwardTarget>,
    private val onForwardTo: (ForwardTarget) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int){
        val target = items[index]
        // The handler is rebuilt only when either callback or the target at this index changes,
        // not on every recomposition.
        val onClick = remember(onForwardTo, target, onDismiss) {
            ForwardTargetClickThird(onForwardTo, target, onDismiss)
        }
        ForwardTargetRow(target, onClick)
    }
}
