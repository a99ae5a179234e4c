/*
 * Like reportVoteRejected, it just calls onResult(false) at once.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.reportVoteRejectedAgain(onResult: (Boolean) -> Unit) { onResult(false) }
