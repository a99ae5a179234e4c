package com.pellavio.app.data.network

/**
 * Verbindungsweg zum Server: direkt ([OFF]) oder über den lokalen Tor-SOCKS-Proxy ([ON]).
 * Gespeichert wird der Name in den Einstellungen (`torMode`), Standard ist "OFF".
 */
enum class TorMode {
    OFF,
    ON,
}
