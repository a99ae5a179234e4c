package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.NearbyProfileVisitor

/**
 * Item content for the nearby visitors list: renders one [NearbyVisitorCard] per visitor,
 * with a click action remembered per subscription state, profile callback and visitor.
 */
internal class NearbyVisitorItemContent(
    private val items: List<NearbyProfileVisitor>,
    private val hasSubscription: Boolean,
    private val onOpenProfile: (String) -> Unit,
    private val showPayDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val v = items[index]
        // The action is rebuilt only when subscription, callback or visitor change; showPayDialog
        // is not a key, so the first captured state object stays in use.
        val onClick = remember(hasSubscription, onOpenProfile, v) {
            nearbyVisitorClickAction(hasSubscription, onOpenProfile, v, showPayDialog)
        }
        NearbyVisitorCard(visitor = v, hasSubscription = hasSubscription, onClick = onClick)
    }
}
