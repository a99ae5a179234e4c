package com.pellavio.app.ui.screens

import java.net.InetSocketAddress
import java.net.Socket

// =============================================================================
// TorProxyReachable – prüft ob der lokale SOCKS5-Proxy erreichbar ist
// =============================================================================

internal suspend fun torProxyReachable(): Boolean {
    return try {
        val sock = Socket()
        // The 600 ms timeout keeps the probe short. A refusal, a timeout or any other failure
        // returns false.
        sock.connect(InetSocketAddress("127.0.0.1", 9050), 600)
        // Only the connect is tested, so the socket is closed at once.
        sock.close(); true
    } catch (_: Exception) { false }
}
