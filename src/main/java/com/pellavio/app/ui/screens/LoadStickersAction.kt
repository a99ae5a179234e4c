/*
 * Launches loadMyStickers in the view model's coroutine scope, so the call returns immediately
 * without waiting.
 */
package com.pellavio.app.ui.screens

import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadMyStickers
import kotlinx.coroutines.launch

fun loadStickersAction(viewModel: MainViewModel) { viewModel.viewModelScope.launch { viewModel.loadMyStickers() } }
