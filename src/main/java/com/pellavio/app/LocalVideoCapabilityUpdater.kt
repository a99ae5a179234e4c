/*
 * Pushes the current local video capability value into the activity's view model each time it
 * runs.
 */
package com.pellavio.app

import androidx.compose.runtime.State

/**
 * 本地视频能力更新器
 * 当视频能力状态变化时，更新 ViewModel
 */
internal suspend fun localVideoCapabilityUpdater(
    activity: MainActivity,
    isLocalVideoCapable: State<Boolean>
) {
    activity.viewModel.updateLocalVideoCapable(isLocalVideoCapable.value)
}
