/*
 * Passes the chat background URI, which may be null, straight to prefsRepository.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.updateChatBackgroundUri(uri: String?) = prefsRepository.updateChatBackgroundUri(uri)
