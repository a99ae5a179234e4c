/*
 * Persists the enter-to-send preference by delegating to the preferences repository.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setEnterToSend(enabled: Boolean) { prefsRepository.setEnterToSend(enabled) }
