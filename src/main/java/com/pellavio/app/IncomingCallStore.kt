package com.pellavio.app

/**
 * The call that is ringing right now, process-wide: push handling keeps it here when the offer
 * arrives while no screen is up, and the UI takes it over ([com.pellavio.app.ui.MainViewModel.adoptCallFromStore]).
 * A call rings for at most [RING_TIMEOUT_MS] from its arrival.
 */
object IncomingCallStore {
    const val RING_TIMEOUT_MS = 60_000L

    data class PendingCall(
        val callerId: String,
        val callerName: String,
        val callerImageUrl: String?,
        val sdpOffer: String,
        val callType: String,
        val receivedAt: Long = System.currentTimeMillis(),
    )

    @Volatile private var pending: PendingCall? = null

    /** A newer call replaces the stored one. */
    fun put(call: PendingCall) { pending = call }

    /** The stored call, also when its ringing time is over (the caller checks [PendingCall.receivedAt]). */
    fun peek(): PendingCall? = pending

    fun clear() { pending = null }

    fun hasRingingCall(now: Long = System.currentTimeMillis()): Boolean =
        pending?.let { now - it.receivedAt < RING_TIMEOUT_MS } ?: false
}
