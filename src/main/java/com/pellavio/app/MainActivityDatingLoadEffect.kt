package com.pellavio.app

import com.pellavio.app.ui.loadMyDatingProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine effect that loads the user's own dating profile.
 */
class MainActivityDatingLoadEffect(private val activity: MainActivity) {

    /**
     * Runs the load in the calling coroutine; nothing is launched on scope here.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.viewModel.loadMyDatingProfile()
    }
}
