/*
 * Suspend extension that returns the result of joinSknChGame called with null.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resumeJoinSknChGame() = joinSknChGame(null)
