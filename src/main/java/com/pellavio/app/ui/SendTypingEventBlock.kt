/*
 * Sends a typing event for a contact or group over the web socket. A group lookup decides whether
 * the payload carries group_id or stays empty.
 */
package com.pellavio.app.ui

internal class SendTypingEventBlock(
    private val viewModel: MainViewModel,
    private val contactId: String
) {
    suspend fun run() {
            val isGroup = viewModel.groupDao.getGroupById(contactId) != null
            if (isGroup) {
                viewModel.webSocketManager.sendMessage("typing", contactId, mapOf("group_id" to contactId))
            } else {
                viewModel.webSocketManager.sendMessage("typing", contactId, emptyMap())
            }
    }
}
