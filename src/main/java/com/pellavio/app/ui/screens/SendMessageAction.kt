/*
 * Binds an application's id into the send-message callback. The message, onSuccess and onError
 * pass through unchanged, so the caller learns the outcome through its own callbacks.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorApplicationResponse

internal class SendMessageAction(
    private val onSendMessage: (String, String, () -> Unit, (String) -> Unit) -> Unit,
    private val app: CreatorApplicationResponse,
) : (String, () -> Unit, (String) -> Unit) -> Unit {
    override fun invoke(
        message: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        onSendMessage(app.id, message, onSuccess, onError)
    }
}
