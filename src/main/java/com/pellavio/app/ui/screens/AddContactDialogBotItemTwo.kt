/*
 * Draws one bot entry in a lazy list by index. It pairs the row with a remembered add action and
 * places a half-dp divider below.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.BotPublicResponse

class AddContactDialogBotItemTwo(
    private val items: List<BotPublicResponse>,
    private val onAddContact: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The list access throws if the index is out of range.
        val bot = items[index]
        // The action is rebuilt only when onAddContact or the bot changes.
        val onClick =
            remember(onAddContact, bot) {
                BotAddAction(onAddContact, bot)
            }
        BotListItem(bot, onClick)
        HorizontalDivider(thickness = 0.5.dp)
    }
}
