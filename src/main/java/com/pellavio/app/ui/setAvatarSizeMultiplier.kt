/*
 * Saves the avatar multiplier as passed, and does not reject zero or negative values.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setAvatarSizeMultiplier(m: Float) {
        prefsRepository.setAvatarSizeMultiplier(m)
    }
