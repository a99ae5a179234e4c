/*
 * Suspend extension that simply returns the result of jodWormholeUsed.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resumeJodWormholeUsed() = jodWormholeUsed()
