/*
 * Shows an add-contact dialog whose form and bot-search state all live here as remembered
 * MutableState holders, which are handed to AddContactDialogContent so that composable reads and
 * writes the same values. Featured bots are fetched once through the optional caller-supplied
 * loader, which reports back through a completion lambda. BotListItem draws one bot as a clickable
 * list row. Every callback except onDismiss and onAddContact may be null, and the dialog then
 * skips the step that needs it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pellavio.app.data.network.BotPublicResponse

@Composable
fun AddContactDialog(
        onDismiss: () -> Unit,
        onAddContact: (name: String, phone: String) -> Unit,
        onCheckBot: ((String, (String?) -> Unit) -> Unit)? = null,
        onLookupBot: ((String, (List<BotPublicResponse>) -> Unit) -> Unit)? = null,
        onLoadFeaturedBots: (((List<BotPublicResponse>) -> Unit) -> Unit)? = null,
        onCheckNumber: ((String, (Boolean) -> Unit) -> Unit)? = null,
        showBots: Boolean = false,
        showPhone: Boolean = false,
        onSuccess: (() -> Unit)? = null
) {
    // Starts prefilled with "+49". Like the other remembered values, it survives recomposition but
    // resets when the dialog leaves the composition.
    val countryCode = remember { mutableStateOf("+49") }
    val phoneNumber = remember { mutableStateOf("") }
    val contactName = remember { mutableStateOf("") }
    // Besides being passed down, this flag gates the outside-dismiss handler below.
    val isSubmitting = remember { mutableStateOf(false) }

    // State for the bot side of the dialog: the chosen and pending bot, the active tab index
    // (starting at 0), the query and username text, the lookup error text, and the search and
    // featured lists with their loading flags.
    val selectedBot = remember { mutableStateOf<String?>(null) }
    val selectedTab = remember { mutableStateOf(0) }
    val botQuery = remember { mutableStateOf("") }
    val botUsername = remember { mutableStateOf("") }
    val pendingBot = remember { mutableStateOf<String?>(null) }
    val lookupError = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<BotPublicResponse>>(emptyList()) }
    val searchLoading = remember { mutableStateOf(false) }
    val featuredBots = remember { mutableStateOf<List<BotPublicResponse>>(emptyList()) }
    val featuredBotsLoading = remember { mutableStateOf(false) }

    // The Unit key runs this once each time the dialog enters the composition. The loading flag is
    // cleared only inside the completion lambda, so it stays true if the loader never calls back.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (onLoadFeaturedBots != null) {
            featuredBotsLoading.value = true
            onLoadFeaturedBots { bots ->
                featuredBots.value = bots
                featuredBotsLoading.value = false
            }
        }
    }

    // Back presses or outside taps are ignored while a submission is in progress. The onDismiss
    // passed to the content below is not wrapped by this check.
    Dialog(onDismissRequest = { if (!isSubmitting.value) onDismiss() }) {
        // onLoadFeaturedBots is not passed on, because loading happens in this function. The
        // content only sees the resulting featuredBots and featuredBotsLoading holders.
        AddContactDialogContent(
            onDismiss = onDismiss,
            onAddContact = onAddContact,
            onCheckBot = onCheckBot,
            onLookupBot = onLookupBot,
            onCheckNumber = onCheckNumber,
            showBots = showBots,
            showPhone = showPhone,
            onSuccess = onSuccess,
            countryCode = countryCode,
            phoneNumber = phoneNumber,
            contactName = contactName,
            isSubmitting = isSubmitting,
            selectedBot = selectedBot,
            selectedTab = selectedTab,
            botQuery = botQuery,
            botUsername = botUsername,
            pendingBot = pendingBot,
            lookupError = lookupError,
            searchResults = searchResults,
            searchLoading = searchLoading,
            featuredBots = featuredBots,
            featuredBotsLoading = featuredBotsLoading
        )
    }
}

@Composable
internal fun BotListItem(bot: BotPublicResponse, onClick: () -> Unit) {
    androidx.compose.material3.ListItem(
            headlineContent = {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // The bot name in semibold is followed by a small rounded "BOT" badge on the
                    // primary container color.
                    Text(bot.name, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Surface(
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                            color = MaterialTheme.colorScheme.primaryContainer
                    ) {
                        Text(
                                "BOT",
                                fontSize = 10.sp,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                }
            },
            supportingContent = {
                Text(
                        bot.description ?: bot.fakeNumber,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        maxLines = 1
                )
            },
            leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
            modifier = Modifier.clickable { onClick() }
    )
}
