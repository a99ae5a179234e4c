/*
 * Suspending extension that immediately calls onResult with false and nothing else.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.reportVoteRejected(onResult: (Boolean) -> Unit) { onResult(false) }
