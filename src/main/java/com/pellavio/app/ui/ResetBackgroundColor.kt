/*
 * Clears the custom background color by storing 0 through the preference repository.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resetBackgroundColor() {
        prefsRepository.updateBackgroundColor(0) // 0 = Standard
    }
