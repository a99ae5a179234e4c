/*
 * Forwards the string unchanged to prefsRepository; no trimming happens here.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setHomeServerUrl(trimmed: String) = prefsRepository.setHomeServerUrl(trimmed)
