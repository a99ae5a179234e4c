/*
 * Delegates message loading for a contact straight to loadMessagesSuspend.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.loadMessagesBody(contactId: String) { loadMessagesSuspend(contactId) }
