package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import com.pellavio.app.data.network.BotPublicResponse

/**
 * The add-contact dialog with its four tabs: holds the form state that
 * [AddContactDialogSurfaceContent] draws and writes, and loads the featured bots once when it
 * opens. [onAddContact] gets (Lethe number or LetheID, name), [onAddBot] a bot's number;
 * [onLookupByPhone] answers an E.164 number with its Lethe number, or "" when nobody has it.
 */
@Composable
internal fun AddContactTabsDialog(
    isAdmin: Boolean,
    onSearchBots: (String, (List<BotPublicResponse>) -> Unit) -> Unit,
    onAddContact: (String, String) -> Unit,
    onLookupByPhone: (String, (String) -> Unit) -> Unit,
    onSendNearbyLike: (String, (Boolean) -> Unit) -> Unit,
    onContactRequestSent: () -> Unit,
    onDismiss: () -> Unit,
    onAddBot: (String) -> Unit,
    isOnboardingPhoneStep: Boolean = false,
) {
    val isLoading = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val nearbyResult = remember { mutableStateOf<String?>(null) }
    val countryCode = remember { mutableStateOf("+49") }
    val localNumber = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val directId = remember { mutableStateOf("") }
    val nearbyUsername = remember { mutableStateOf("") }
    val botQuery = remember { mutableStateOf("") }
    val botSearchLoading = remember { mutableStateOf(false) }
    val botResults = remember { mutableStateOf<List<BotPublicResponse>>(emptyList()) }
    val featuredBotsLoading = remember { mutableStateOf(false) }
    val featuredBots = remember { mutableStateOf<List<BotPublicResponse>>(emptyList()) }

    // An empty search answers with the featured bots.
    LaunchedEffect(Unit) {
        featuredBotsLoading.value = true
        onSearchBots("") { bots ->
            featuredBots.value = bots
            featuredBotsLoading.value = false
        }
    }

    // While a lookup or like is running, back and outside taps do not close the dialog.
    Dialog(onDismissRequest = { if (!isLoading.value) onDismiss() }) {
        AddContactDialogSurfaceContent(
            isOnboardingPhoneStep, isAdmin, onSearchBots, onAddContact, onDismiss,
            isLoading, selectedTab, errorMessage, nearbyResult, countryCode, localNumber, name,
            onLookupByPhone, onContactRequestSent, directId, nearbyUsername, onSendNearbyLike,
            botQuery, botSearchLoading, botResults, featuredBotsLoading, featuredBots, onAddBot,
        )()
    }
}
