/*
 * Holds one message's text, timestamp and whether it came from the sender.
 */
package com.pellavio.app

data class NotificationMessage(
    val text: String,
    val timestamp: Long,
    val isFromSender: Boolean,
)
