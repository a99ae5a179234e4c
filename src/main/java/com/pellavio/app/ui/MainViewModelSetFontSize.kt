/*
 * Persists the chosen font-size multiplier by delegating to the preferences repository.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setFontSize(multiplier: Float) { prefsRepository.setFontSize(multiplier) }
