/*
 * Lays out the add-contact dialog from MutableStates and callbacks owned by the caller; the class
 * itself holds only its two add lambdas. invoke draws the title, the tab row (skipped in the
 * onboarding phone step), the active tab, then the shared error and nearby-result lines and a
 * cancel button. The number tab normalizes the input and asks onLookupByPhone for a Lethe number
 * before adding through addAndClose. The anonymous tab adds directly, and the nearby tab only
 * sends a like and stays open. The bots tab runs DebouncedBotSearch and adds through
 * addBotAndClose.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.data.network.BotPublicResponse

/**
 * The four tabs of the add-contact dialog inside [AddContactDialogSurfaceContent]: a phone number
 * (looked up to its Lethe number), a LetheID or Lethe number for an anonymous connection, a like
 * for a nearby user name, and the bots. Every add closes the dialog and reports the sent request.
 * In the onboarding's phone step only the number tab is shown.
 */
internal class AddContactDialogSurfaceBody(
    private val isOnboardingPhoneStep: Boolean,
    private val isAdmin: Boolean,
    private val onSearchBots: (String, (List<BotPublicResponse>) -> Unit) -> Unit,
    private val onAddContact: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
    private val nearbyResult: MutableState<String?>,
    private val countryCode: MutableState<String>,
    private val localNumber: MutableState<String>,
    private val name: MutableState<String>,
    private val onLookupByPhone: (String, (String) -> Unit) -> Unit,
    private val onContactRequestSent: () -> Unit,
    private val directId: MutableState<String>,
    private val nearbyUsername: MutableState<String>,
    private val onSendNearbyLike: (String, (Boolean) -> Unit) -> Unit,
    private val botQuery: MutableState<String>,
    private val botSearchLoading: MutableState<Boolean>,
    private val botResults: MutableState<List<BotPublicResponse>>,
    private val featuredBotsLoading: MutableState<Boolean>,
    private val featuredBots: MutableState<List<BotPublicResponse>>,
    private val onAddBot: (String) -> Unit,
) {
    // Adding goes to the caller as (number, name), then the dialog closes.
    private val addAndClose: (String, String) -> Unit = { number, contactName ->
        onAddContact(number, contactName)
        isLoading.value = false
        onContactRequestSent()
        onDismiss()
    }

    // A bot is added through the server's bot chat (by its number), then the dialog closes.
    private val addBotAndClose: (String, String) -> Unit = { number, _ ->
        onAddBot(number)
        onContactRequestSent()
        onDismiss()
    }

    /**
     * Declared as an operator, so a built instance is drawn by calling it like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(20.dp)) {
            Text(stringResource(R.string.contact_add_title), fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Spacer(Modifier.height(12.dp))
            if (!isOnboardingPhoneStep) {
                // TabsContent receives the error and nearby-result states along with the
                // selection.
                TabRow(selectedTabIndex = selectedTab.value) { TabsContent(selectedTab, errorMessage, nearbyResult)() }
                Spacer(Modifier.height(12.dp))
            }
            // The onboarding step forces tab 0 whatever selectedTab holds. Any value other than 0,
            // 1 or 2 falls through to the bots tab.
            when (if (isOnboardingPhoneStep) 0 else selectedTab.value) {
                0 -> NumberTab()
                1 -> AnonTab()
                2 -> NearbyTab()
                else -> BotsTab()
            }
            // errorMessage and nearbyResult are shared by all tabs and drawn below whichever one
            // is active, so a message set on one tab stays until something clears it.
            errorMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            nearbyResult.value?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Spacer(Modifier.height(8.dp))
            // Ignored while isLoading is set, so the dialog stays open until a lookup or like
            // answers.
            TextButton(onClick = { if (!isLoading.value) onDismiss() }, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.contact_add_cancel))
            }
        }
    }

    @Composable
    private fun NumberTab() {
        // Read here because stringResource is composable and cannot be called inside the lookup
        // callback.
        val notFound = stringResource(R.string.contact_add_not_found)
        OutlinedTextField(
            value = name.value, onValueChange = { name.value = it },
            label = { Text(stringResource(R.string.contact_add_nickname_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same rule as the other dialog: at most four digits behind a forced "+". Typing
            // "+491234" gives "+4912".
            OutlinedTextField(
                value = countryCode.value, onValueChange = { v -> countryCode.value = "+" + v.filter { it.isDigit() }.take(4) },
                singleLine = true, modifier = Modifier.width(84.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            Spacer(Modifier.width(8.dp))
            // Unlike the other fields, this one is not trimmed; onClick filters the text down to
            // digits and '+' instead. Any edit clears the error.
            OutlinedTextField(
                value = localNumber.value, onValueChange = { localNumber.value = it; errorMessage.value = null },
                label = { Text(stringResource(R.string.contact_add_phone_label)) }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
        }
        Spacer(Modifier.height(12.dp))
        // Worked numbers with country code "+49": "0151 2345" filters to "01512345" and becomes
        // "+491512345"; "0043 660" becomes "+43660"; "+43 660" becomes "+43660". The button is
        // disabled while isLoading, so only one lookup runs at a time.
        Button(
            enabled = localNumber.value.isNotBlank() && !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                // A number typed with its own "+" or "00" goes as typed; otherwise the country code
                // comes first and the leading zero is dropped.
                val digits = localNumber.value.filter { it.isDigit() || it == '+' }
                val phone = if (digits.startsWith("+")) digits else if (digits.startsWith("00")) "+" + digits.drop(2) else countryCode.value + digits.trimStart('0')
                isLoading.value = true
                errorMessage.value = null
                onLookupByPhone(phone) { fakeNumber ->
                    when {
                        // A non-empty reply is the found Lethe number, and that number is what
                        // gets added, not the phone number. name.value is read when the reply
                        // arrives, so edits made while waiting are used.
                        fakeNumber.isNotEmpty() -> addAndClose(fakeNumber, name.value.trim())
                        // Admins reach numbers the phone lookup does not list (a Lethe number
                        // typed here) by sending the request to the number as typed.
                        isAdmin -> addAndClose(phone, name.value.trim())
                        else -> {
                            // Re-enables the button and shows the not-found text; typing in the
                            // number field clears it again.
                            isLoading.value = false
                            errorMessage.value = notFound
                        }
                    }
                }
            }
        ) { AddButtonLabel(isLoading)(this) }
    }

    @Composable
    private fun AnonTab() {
        // Trimmed on every keystroke, and each edit clears errorMessage.
        OutlinedTextField(
            value = directId.value, onValueChange = { directId.value = it.trim(); errorMessage.value = null },
            label = { Text(stringResource(R.string.contact_add_id_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // The connect button hands directId to addAndClose at once with an empty name. There is no
        // lookup and no loading state, so the dialog closes on the first tap.
        Spacer(Modifier.height(12.dp))
        // A LetheID (LID...) starts an anonymous chat, a Lethe number sends a contact request.
        Button(
            enabled = directId.value.isNotBlank() && !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = { addAndClose(directId.value, "") }
        ) { ConnectAnonLabel(isLoading)(this) }
    }

    @Composable
    private fun NearbyTab() {
        // Editing clears both the error and the last like result, so an old outcome never stands
        // next to a new name.
        OutlinedTextField(
            value = nearbyUsername.value, onValueChange = { nearbyUsername.value = it.trim(); errorMessage.value = null; nearbyResult.value = null },
            label = { Text(stringResource(R.string.contact_add_nearby_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // The like button sets isLoading and sends nearbyUsername exactly as it stands in the
        // field.
        Spacer(Modifier.height(12.dp))
        // A like does not add a contact: the dialog stays open and shows the outcome.
        Button(
            enabled = nearbyUsername.value.isNotBlank() && !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                isLoading.value = true
                onSendNearbyLike(nearbyUsername.value) { ok ->
                    isLoading.value = false
                    // Exactly one of the two messages is set per reply. Success fills
                    // nearbyResult, drawn in the primary colour below the tab, and clears the
                    // error; failure does the reverse.
                    nearbyResult.value = if (ok) "Like gesendet!" else null
                    errorMessage.value = if (ok) null else "Like konnte nicht gesendet werden"
                }
            }
        ) { NearbyLikeButtonContent(isLoading)(this) }
    }

    @Composable
    private fun BotsTab() {
        // Same debounced search as the other dialog, writing into botResults and botSearchLoading.
        DebouncedBotSearch(botQuery.value, onSearchBots, botResults, botSearchLoading)
        // Search progress goes to BotSearchSpinner in the trailing slot, so the list below is not
        // replaced by a spinner while searching.
        OutlinedTextField(
            value = botQuery.value, onValueChange = { botQuery.value = it },
            label = { Text(stringResource(R.string.contact_add_bot_search_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { BotSearchSpinner(botSearchLoading)() }
        )
        Spacer(Modifier.height(8.dp))
        // isNotBlank agrees with the trimmed-empty test in DebouncedBotSearch, so the featured
        // list shows exactly when no search is active.
        val searching = botQuery.value.isNotBlank()
        val bots = if (searching) botResults.value else featuredBots.value
        if (!searching) Text("Empfohlene Bots", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 320.dp), contentAlignment = Alignment.Center) {
            when {
                // A spinner filling the box appears only while featured bots load.
                !searching && featuredBotsLoading.value -> CircularProgressIndicator()
                // An empty list shows the not-found text, except while a search is loading, when
                // the box stays blank.
                bots.isEmpty() -> if (!botSearchLoading.value) Text(stringResource(R.string.contact_add_bot_not_found), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(verticalArrangement = Arrangement.Top) {
                    items(bots.size) { i ->
                        val bot = bots[i]
                        // Keyed on bot and searching, so each row's click action is built once. It
                        // is rebuilt only when the row shows a different bot or the list switches
                        // between search and featured. Search rows use SearchBotAddAction and
                        // featured rows use ResultBotAddAction, both given addBotAndClose.
                        val onClick = remember(bot, searching) {
                            if (searching) SearchBotAddAction(addBotAndClose, bot) else ResultBotAddAction(addBotAndClose, bot)
                        }
                        BotListItem(bot, onClick)
                        // A thin divider follows every row, the last one included.
                        HorizontalDivider(thickness = 0.5.dp)
                    }
                }
            }
        }
    }
}
