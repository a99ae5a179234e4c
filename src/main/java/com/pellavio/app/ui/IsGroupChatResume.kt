/*
 * Suspend extension that returns the result of isGroupChat called with null.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resumeIsGroupChat() = isGroupChat(null)
