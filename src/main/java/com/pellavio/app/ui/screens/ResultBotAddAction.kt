package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.BotPublicResponse

// Click action in AddContactDialog(): adds the bot as a contact.
class ResultBotAddAction(
    private val onAddContact: (fakeNumber: String, name: String) -> Unit,
    private val bot: BotPublicResponse
) : Function0<Unit> {
    /**
     * Same call as the search action: fakeNumber first, then name.
     */
    override fun invoke() {
        onAddContact(bot.fakeNumber, bot.name)
    }
}
