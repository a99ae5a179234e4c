/*
 * Builds the add-contact dialog body and the debounced bot search it uses. AddContactDialogContent
 * draws either the number form or the bot list from MutableStates the caller hands in, so every
 * piece of input and progress survives outside this function. Every successful add runs through
 * finishAdd, which calls onAddContact, clears isSubmitting, reports success and closes the dialog.
 * The bot tab calls DebouncedBotSearch with the current query; that function writes searchResults
 * and searchLoading, and the list then reads them. BotAddAction lets a caller hold the add for one
 * bot as a plain () -> Unit.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.BotPublicResponse
import kotlinx.coroutines.delay

/** Adds the tapped bot as a contact under its name and number. */
internal class BotAddAction(
    private val onAddContact: (String, String) -> Unit,
    private val bot: BotPublicResponse,
) : () -> Unit {
    override fun invoke() {
        // The argument order (name, number) matches finishAdd in AddContactDialogContent, so that
        // lambda fits as onAddContact here.
        onAddContact(bot.name, bot.fakeNumber)
    }
}

/**
 * Searches bots 400 ms after the last keystroke of [query]; an empty query clears [results], so
 * that the featured bots show instead.
 */
@Composable
internal fun DebouncedBotSearch(
    query: String,
    onSearch: ((String, (List<BotPublicResponse>) -> Unit) -> Unit)?,
    results: MutableState<List<BotPublicResponse>>,
    loading: MutableState<Boolean>,
) {
    // rememberUpdatedState lets the result callback, which may fire after later keystrokes, read
    // the query as it is now rather than the one the search started with.
    val latestQuery = rememberUpdatedState(query)
    // Keyed on query, the effect is cancelled and restarted on every change, and a change during
    // the 400 ms delay cancels that wait. Only a pause of 400 ms therefore reaches onSearch.
    LaunchedEffect(query) {
        val q = query.trim()
        // Blank input or no search callback clears at once, with no delay, so the list falls back
        // to featured bots without waiting.
        if (q.isEmpty() || onSearch == null) {
            results.value = emptyList()
            loading.value = false
            return@LaunchedEffect
        }
        delay(400)
        // Loading turns on only after the wait, so a keystroke inside it never shows the spinner.
        loading.value = true
        // The reply can arrive after the effect was restarted. For example, results for "ab" that
        // return after the user typed "abc" are dropped because the trimmed current query no
        // longer equals q, so only the newest search writes results.
        onSearch(q) { bots ->
            if (latestQuery.value.trim() != q) return@onSearch
            results.value = bots
            loading.value = false
        }
    }
}

/**
 * Body of [AddContactDialog]: a tab for a number or LetheID (with a country code field when
 * [showPhone]) and, when [showBots], a tab to search bots. All state belongs to the dialog.
 * Submitting checks the number first when [onCheckNumber] is given; an unknown number shows
 * [lookupError] and keeps the dialog open.
 */
@Composable
internal fun AddContactDialogContent(
    onDismiss: () -> Unit,
    onAddContact: (name: String, phone: String) -> Unit,
    onCheckBot: ((String, (String?) -> Unit) -> Unit)?,
    onLookupBot: ((String, (List<BotPublicResponse>) -> Unit) -> Unit)?,
    onCheckNumber: ((String, (Boolean) -> Unit) -> Unit)?,
    showBots: Boolean,
    showPhone: Boolean,
    onSuccess: (() -> Unit)?,
    countryCode: MutableState<String>,
    phoneNumber: MutableState<String>,
    contactName: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    selectedBot: MutableState<String?>,
    selectedTab: MutableState<Int>,
    botQuery: MutableState<String>,
    botUsername: MutableState<String>,
    pendingBot: MutableState<String?>,
    lookupError: MutableState<String>,
    searchResults: MutableState<List<BotPublicResponse>>,
    searchLoading: MutableState<Boolean>,
    featuredBots: MutableState<List<BotPublicResponse>>,
    featuredBotsLoading: MutableState<Boolean>,
) {
    // Adding closes the dialog and reports success.
    val finishAdd: (String, String) -> Unit = { name, number ->
        onAddContact(name, number)
        isSubmitting.value = false
        onSuccess?.invoke()
        onDismiss()
    }
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 8.dp) {
        Column(Modifier.padding(20.dp)) {
            Text("Kontakt hinzufügen", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Spacer(Modifier.height(12.dp))
            if (showBots) {
                TabRow(selectedTabIndex = selectedTab.value) {
                    Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = { Text("Nummer") })
                    Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = { Text("Bots") })
                }
                Spacer(Modifier.height(12.dp))
            }
            // The number form shows whenever bots are hidden, whatever selectedTab holds, so a
            // leftover value of 1 cannot hide the only form.
            if (!showBots || selectedTab.value == 0) {
                OutlinedTextField(
                    value = contactName.value, onValueChange = { contactName.value = it },
                    label = { Text("Name (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (showPhone) {
                        // Each edit keeps at most four digits behind a forced "+". Typing "0049x"
                        // gives "+0049", and clearing the field leaves "+".
                        OutlinedTextField(
                            value = countryCode.value, onValueChange = { v -> countryCode.value = "+" + v.filter { it.isDigit() }.take(4) },
                            label = { Text("Land") }, singleLine = true, modifier = Modifier.width(84.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // Input is trimmed on each keystroke and any lookup error is cleared, so the
                    // red state lasts only until the next edit.
                    OutlinedTextField(
                        value = phoneNumber.value, onValueChange = { phoneNumber.value = it.trim(); lookupError.value = "" },
                        label = { Text(if (showPhone) "Telefonnummer" else "Nummer oder LetheID") }, singleLine = true,
                        modifier = Modifier.weight(1f),
                        isError = lookupError.value.isNotEmpty()
                    )
                }
                if (lookupError.value.isNotEmpty()) {
                    Text(lookupError.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // Cancel does nothing while a check is running, so the dialog cannot close
                    // before the onCheckNumber callback answers.
                    TextButton(onClick = { if (!isSubmitting.value) onDismiss() }) { Text("Abbrechen") }
                    Spacer(Modifier.width(8.dp))
                    // The button is enabled only with non-blank input and no check in flight,
                    // which blocks a second submit. With country code "+49" and showPhone,
                    // "01512345" becomes "+491512345", "0043660" becomes "+43660", and input
                    // starting with "+" or "LID" goes unchanged. Without showPhone, all input goes
                    // unchanged.
                    Button(
                        enabled = phoneNumber.value.isNotBlank() && !isSubmitting.value,
                        onClick = {
                            // A phone number is sent with its country code, leading zero dropped;
                            // numbers and LetheIDs go as typed.
                            val raw = phoneNumber.value.trim()
                            val number = if (showPhone && raw.startsWith("00")) "+" + raw.drop(2) else if (showPhone && !raw.startsWith("+") && !raw.startsWith("LID")) countryCode.value + raw.trimStart('0') else raw
                            val name = contactName.value.trim()
                            isSubmitting.value = true
                            if (onCheckNumber == null) finishAdd(name, number)
                            else onCheckNumber(number) { exists ->
                                if (exists) finishAdd(name, number)
                                else {
                                    // Clearing isSubmitting re-enables the button; the error text
                                    // below stays until the number field changes.
                                    isSubmitting.value = false
                                    lookupError.value = "Unter dieser Nummer ist niemand registriert"
                                }
                            }
                        }
                    ) {
                        // The spinner takes the label's place while a check runs.
                        if (isSubmitting.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("Hinzufügen")
                    }
                }
            } else {
                // Its LaunchedEffect restarts only when botQuery changes. Leaving this tab removes
                // it from composition, which cancels a search still in its 400 ms wait.
                DebouncedBotSearch(botQuery.value, onLookupBot, searchResults, searchLoading)
                OutlinedTextField(
                    value = botQuery.value, onValueChange = { botQuery.value = it },
                    label = { Text("Bot suchen") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // isNotBlank agrees with the trim().isEmpty() test in DebouncedBotSearch, so the
                // featured list shows exactly when the search is cleared.
                val showingSearch = botQuery.value.isNotBlank()
                val bots = if (showingSearch) searchResults.value else featuredBots.value
                // Search and featured lists keep separate loading flags, and only the flag for the
                // list being shown drives the spinner.
                val loading = if (showingSearch) searchLoading.value else featuredBotsLoading.value
                if (!showingSearch) Text("Empfohlene Bots", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Box(Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 320.dp), contentAlignment = Alignment.Center) {
                    // Until a new search sets loading, the box still shows the previous search's
                    // results. If the field was empty before, it shows "Keine Bots gefunden" in
                    // that time.
                    when {
                        loading -> CircularProgressIndicator()
                        bots.isEmpty() -> Text(if (showingSearch) "Keine Bots gefunden" else "Keine Bots verfügbar", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        else -> LazyColumn {
                            if (showingSearch) {
                                // Search rows and featured rows come from two different item
                                // helpers. Each is handed the whole list and finishAdd, then
                                // called with the item scope and index.
                                items(bots.size) { i -> AddContactDialogBotItemOne(bots, finishAdd)(this, i) }
                            } else {
                                items(bots.size) { i -> AddContactDialogBotItemTwo(bots, finishAdd)(this, i) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Closes without adding; unlike Abbrechen it does not check isSubmitting.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Schließen") }
            }
        }
    }
}
