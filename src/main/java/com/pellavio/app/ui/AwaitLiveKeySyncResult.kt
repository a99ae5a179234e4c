/*
 * Suspends until the deferred completes, returning its Boolean or rethrowing its failure.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitLiveKeySyncResult(deferred: CompletableDeferred<Boolean>): Boolean =
    deferred.await()
