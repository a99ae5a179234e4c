/*
 * Forwards the second bubble color to prefsRepository and suspends until it returns.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.updateBubbleColor2(color: Int) = prefsRepository.updateBubbleColor2(color)
