package com.pellavio.app.ui

/** Failed-call handling for [MainViewModel.deleteVipThread]. */
internal fun notifyVipThreadDeleteFailed(
    onDone: (Boolean) -> Unit
) { onDone(false) }
