/*
 * Remembers the two most recent ping results and reports true only when both succeeded; both start
 * false.
 */
package com.pellavio.app

object PingHealthTracker {
    @Volatile private var lastSuccess: Boolean = false
    @Volatile private var secondLastSuccess: Boolean = false

    @Synchronized
    fun record(success: Boolean) {
        secondLastSuccess = lastSuccess
        lastSuccess = success
    }

    @Synchronized
    fun lastTwoSuccessful(): Boolean = lastSuccess && secondLastSuccess
}
