/*
 * Exposes the singleton-scoped contact and message DAOs and the WebSocket manager through a Hilt
 * entry point, so code Hilt cannot inject directly can look them up.
 */
package com.pellavio.app

import com.pellavio.app.data.local.ContactDao
import com.pellavio.app.data.local.MessageDao
import com.pellavio.app.data.network.WebSocketManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Points d'entrée Hilt pour Android Auto.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CarAppEntryPoint {
    fun contactDao(): ContactDao
    fun messageDao(): MessageDao
    fun webSocketManager(): WebSocketManager
}
