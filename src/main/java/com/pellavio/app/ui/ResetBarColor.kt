/*
 * Clears the custom bar color by storing 0 through the preference repository.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resetBarColor() {
        prefsRepository.updateBarColor(0) // 0 = Standard
    }
