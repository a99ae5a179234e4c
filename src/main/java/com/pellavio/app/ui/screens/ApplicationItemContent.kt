/*
 * Supplies a lazy-list item renderer that reads the entry at the given index and shows it as an
 * ApplicationCard.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.CreatorApplicationResponse
import com.pellavio.app.ui.MainViewModel

/**
 * Each entry must be a non-null CreatorApplicationResponse for the cast to pass.
 */
internal fun ApplicationItemContent(
    items: List<Any?>,
    viewModel: MainViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val app = items[index] as CreatorApplicationResponse
    ApplicationCard(application = app, viewModel = viewModel)
}
