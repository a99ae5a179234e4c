package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.BotPublicResponse

// Click action in AddContactDialog(): adds the bot as a contact.
class SearchBotAddAction(
    private val onAddContact: (fakeNumber: String, name: String) -> Unit,
    private val bot: BotPublicResponse
) : Function0<Unit> {
    /**
     * Forwards the bot's fakeNumber and name, in onAddContact's parameter order.
     */
    override fun invoke() {
        onAddContact(bot.fakeNumber, bot.name)
    }
}
