/*
 * Sends internalUrl as a message to one contact through viewModel.sendMessage, shows a short toast
 * naming the recipient, then calls onDismiss.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.widget.Toast

import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.ui.MainViewModel

class VipShareSendAction(

    private val viewModel: MainViewModel,

    private val contact: ContactEntity,

    private val internalUrl: String,

    private val context: Context,

    private val onDismiss: () -> Unit

) : Function0<Unit> {

        override fun invoke() {
            viewModel.sendMessage(contact.userId, internalUrl)
            // Uses fakeNumber when username is null.
            Toast.makeText(context, "Gesendet an ${contact.username ?: contact.fakeNumber}", Toast.LENGTH_SHORT).show()
            onDismiss()
        }

}
