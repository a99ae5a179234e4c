package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

/**
 * Only asks the view model to reload the user's own stickers.
 */
fun loadStickersAction(viewModel: MainViewModel) { viewModel.loadMyStickers() }
