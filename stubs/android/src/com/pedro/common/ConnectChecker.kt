// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.common.ConnectChecker: the callbacks through which a stream reports its
// connection.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
