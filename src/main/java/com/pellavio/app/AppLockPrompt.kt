/*
 * Hands the lock state held in Compose to the activity's biometric helper; success resets the PIN
 * entry, error flag and input visibility before the view model unlocks, and fallback reveals the
 * PIN input.
 */
package com.pellavio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity

// Shows the biometric prompt while the app is locked and the PIN input is not visible.
fun promptAppUnlock(
    mainActivity: MainActivity,
    activity: FragmentActivity,
    isAppLocked: State<Boolean>,
    showAppLockPinInput: MutableState<Boolean>,
    appLockPinEntry: MutableState<String>,
    appLockPinError: MutableState<Boolean>,
) {
    // Once fallback has shown the PIN input, later calls stop here and do not prompt again.
    if (!isAppLocked.value || showAppLockPinInput.value) return
    mainActivity.biometricHelper.showPrompt(
        activity,
        onSuccess = {
            showAppLockPinInput.value = false
            appLockPinEntry.value = ""
            appLockPinError.value = false
            mainActivity.viewModel.unlockApp()
        },
        onFallbackToPin = { showAppLockPinInput.value = true }
    )
}
