/*
 * Passes the set of strings unchanged to prefsRepository, suspending until it returns.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.setHiddenNavItems(items: Set<String>) = prefsRepository.setHiddenNavItems(items)
