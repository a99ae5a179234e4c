/*
 * Suspending extension that immediately calls onResult with true and nothing else.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.reportVoteAccepted(onResult: (Boolean) -> Unit) { onResult(true) }
