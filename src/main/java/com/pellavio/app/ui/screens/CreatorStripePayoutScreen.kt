/*
 * Builds the creator payout screen around three balances from the view model: received Styx,
 * diamonds, and the diamond-to-euro rate. Styx are exchanged for diamonds through a slider that
 * starts at the minimum exchange amount. The euro value is diamonds times rate, and it is checked
 * against the payout minimum before any request is sent. Payout input is cleaned while typing,
 * then validated in a fixed order that ends with an IBAN mod-97 check, and the request's callback
 * fills the message under the form. Admins also get a rate editor, and a dialog moves Styx between
 * the user and creator accounts.
 */
package com.pellavio.app.ui.screens

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadAdminDiamondRate
import com.pellavio.app.ui.loadCreatorProfile
import com.pellavio.app.ui.requestCreatorPayoutBlock
import com.pellavio.app.ui.setDiamondRate
import com.pellavio.app.ui.transferStyx
import kotlinx.coroutines.launch

/** Smallest payout in euro. */
private const val MIN_PAYOUT_EURO = 20.0

/** Smallest Styx amount that can be exchanged for diamonds. */
private const val MIN_STYX_EXCHANGE = 1000

/**
 * Creator payout: exchange received Styx for diamonds, then pay the diamonds out by bank
 * transfer (IBAN, name, e-mail) once they are worth the minimum. Admins also set the diamond
 * rate here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatorStripePayoutScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val diamonds by viewModel.creatorDiamonds.collectAsState()
    val styxReceived by viewModel.creatorStyxReceived.collectAsState()
    val rate by viewModel.diamondToEuroRate.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    // A missing user counts as not admin, so the rate section and its load effects stay out of
    // composition.
    val isAdmin = currentUser?.isAdmin == true

    val iban = remember { mutableStateOf("") }
    // The name comes from the user known at first composition; a user that loads later does not
    // refill the field.
    val name = remember { mutableStateOf(currentUser?.name ?: "") }
    val email = remember { mutableStateOf("") }
    // While true, this disables the payout button and swaps its label for a spinner until the
    // request callback clears it.
    val isRequesting = remember { mutableStateOf(false) }
    val payoutMessage = remember { mutableStateOf<String?>(null) }
    val payoutError = remember { mutableStateOf(false) }

    // The slider holds a Styx amount as a float, which is truncated to whole Styx when shown and
    // when converting.
    val sliderValue = remember { mutableFloatStateOf(0f) }
    val isConverting = remember { mutableStateOf(false) }
    val convertMessage = remember { mutableStateOf<String?>(null) }
    val convertError = remember { mutableStateOf(false) }

    // rateSaving is handed to the rate section; this screen never sets it itself.
    val rateInput = remember { mutableStateOf("") }
    val rateSavedMsg = remember { mutableStateOf<String?>(null) }
    val rateSaving = remember { mutableStateOf(false) }
    val showTransferDialog = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadCreatorProfile() }
    // The slider starts at the minimum once the received Styx are known.
    LaunchedEffect(styxReceived) {
        // Only an out-of-range value is reset, and always to the minimum. With 2500 Styx, a slider
        // at 0 moves to 1000 and a slider at 1800 stays. After a drop to 1500 Styx, that 1800
        // returns to 1000, not 1500. Below 1000 Styx the slider becomes 0.
        if (sliderValue.floatValue < MIN_STYX_EXCHANGE || sliderValue.floatValue > styxReceived) {
            sliderValue.floatValue = if (styxReceived >= MIN_STYX_EXCHANGE) MIN_STYX_EXCHANGE.toFloat() else 0f
        }
    }
    if (isAdmin) {
        // These effects exist only while the user is admin; if that changes, they enter or leave
        // composition with it.
        LaunchedEffect(Unit, block = DiamondRateLoadEffect { scope.launch { viewModel.loadAdminDiamondRate() } })
        // The rate is copied into the field only while the field is empty, so later rate updates
        // do not overwrite what an admin is typing.
        LaunchedEffect(rate) { if (rateInput.value.isEmpty()) rateInput.value = rate.toString() }
        // Keyed on the message, so each new message restarts this effect and cancels the previous
        // run.
        LaunchedEffect(rateSavedMsg.value, block = DiamondRateSavedMessageReset(rateSavedMsg))
    }

    // Recomputed on each recomposition; for example, 5000 diamonds at 0.005 € give 25 €, above the
    // 20 € minimum.
    val euroValue = diamonds * rate
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Auszahlung") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.general_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Balance
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Diamond, contentDescription = null, tint = Color(0xFF4FC3F7))
                        Spacer(Modifier.width(8.dp))
                        Text("$diamonds Diamanten", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                    // String.format uses the device's default locale, so the decimal separator
                    // follows the device.
                    Text("≈ %.2f €".format(euroValue), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "Kurs: %.4f € pro Diamant · Mindestbetrag %.0f €".format(rate, MIN_PAYOUT_EURO),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Styx → diamonds
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Styx in Diamanten tauschen", fontWeight = FontWeight.Bold)
                    Text("Erhaltene Styx: $styxReceived", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (styxReceived >= MIN_STYX_EXCHANGE) {
                        // The upper bound is raised to at least 1001, so exactly 1000 received
                        // Styx still gives a range with some width. The slider appears only once
                        // the minimum is reached.
                        Slider(
                            value = sliderValue.floatValue,
                            onValueChange = { sliderValue.floatValue = it },
                            valueRange = MIN_STYX_EXCHANGE.toFloat()..styxReceived.toFloat().coerceAtLeast(MIN_STYX_EXCHANGE + 1f),
                        )
                        // toInt truncates, so 1523.7 is shown as 1523 Styx, which is the same
                        // amount the exchange button sends.
                        Text("${sliderValue.floatValue.toInt()} Styx")
                    } else {
                        Text("Ab $MIN_STYX_EXCHANGE erhaltenen Styx möglich.", fontSize = 13.sp)
                    }
                    convertMessage.value?.let {
                        Text(it, color = if (convertError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                    }
                    // runStyxToDiamondsConversion receives the truncated amount, the known balance
                    // and the holders for progress, message, error flag and slider.
                    OutlinedButton(
                        onClick = {
                            runStyxToDiamondsConversion(
                                viewModel,
                                sliderValue.floatValue.toInt(),
                                isConverting,
                                convertMessage,
                                styxReceived,
                                convertError,
                                sliderValue,
                            )
                        },
                        enabled = !isConverting.value && styxReceived >= MIN_STYX_EXCHANGE,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (isConverting.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("Tauschen")
                    }
                    // Opens the transfer dialog regardless of either balance.
                    OutlinedButton(onClick = { showTransferDialog.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Styx übertragen") }
                }
            }

            // Bank transfer
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Auszahlung anfordern", fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("Kontoinhaber") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Input is uppercased and reduced to letters, digits and spaces while typing;
                    // the spaces are removed again before checking and sending.
                    OutlinedTextField(
                        value = iban.value,
                        onValueChange = { iban.value = it.uppercase().filter { c -> c.isLetterOrDigit() || c == ' ' } },
                        label = { Text("IBAN") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it.trim() },
                        label = { Text("E-Mail") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    payoutMessage.value?.let {
                        Text(it, color = if (payoutError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                    }
                    Button(
                        onClick = {
                            val cleanIban = iban.value.replace(" ", "")
                            val problem = when {
                                // The checks run in this order and only the first failing one is
                                // shown, so an amount under 20 € is reported even when the IBAN is
                                // also wrong.
                                euroValue < MIN_PAYOUT_EURO -> "Der Mindestbetrag von %.0f € ist noch nicht erreicht.".format(MIN_PAYOUT_EURO)
                                name.value.isBlank() -> "Bitte gib den Kontoinhaber an."
                                !isPlausibleIban(cleanIban) -> "Bitte prüfe die IBAN."
                                !Patterns.EMAIL_ADDRESS.matcher(email.value).matches() -> "Bitte gib eine gültige E-Mail-Adresse an."
                                else -> null
                            }
                            if (problem != null) {
                                // return@Button leaves only this click handler, so no request
                                // starts and the progress flag stays off.
                                payoutError.value = true
                                payoutMessage.value = problem
                                return@Button
                            }
                            isRequesting.value = true
                            payoutMessage.value = null
                            scope.launch {
                                // The callback clears the progress flag and shows the returned
                                // message. When that message is blank, it shows a default text for
                                // success or failure instead.
                                viewModel.requestCreatorPayoutBlock(cleanIban, name.value.trim(), email.value) { ok, message ->
                                    isRequesting.value = false
                                    payoutError.value = !ok
                                    payoutMessage.value = message.ifBlank { if (ok) "Auszahlung angefordert." else "Auszahlung fehlgeschlagen." }
                                }
                            }
                        },
                        enabled = !isRequesting.value && diamonds > 0,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (isRequesting.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                        else Text("Alle Diamanten auszahlen")
                    }
                }
            }

            if (isAdmin) {
                Card(Modifier.fillMaxWidth()) {
                    Column {
                        Text("Diamant-Kurs (Admin)", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 16.dp))
                        // The section comes back as a lambda that is called with this ColumnScope.
                        // This screen writes a message only when setDiamondRate reports failure.
                        DiamondRateSectionContent(
                            input = rateInput,
                            onSave = { newRate ->
                                scope.launch {
                                    viewModel.setDiamondRate(newRate) { ok ->
                                        if (!ok) rateSavedMsg.value = "Kurs konnte nicht gespeichert werden."
                                    }
                                }
                            },
                            savedMsg = rateSavedMsg,
                            saving = rateSaving,
                        )(this)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog exists only while the flag is set, and its dismiss callback clears the flag.
    if (showTransferDialog.value) StyxTransferDialog(viewModel) { showTransferDialog.value = false }
}

/** Moves Styx between the user's account and the creator account, in the direction the button names. */
@Composable
internal fun StyxTransferDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A missing user shows 0 Styx in the dialog.
    val userStyx = viewModel.currentUser.collectAsState().value?.styx ?: 0
    val creatorStyx by viewModel.creatorStyxReceived.collectAsState()
    val amount = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // The field holds digits only, but a value too large for Int makes toIntOrNull return null, so
    // 99999999999 is sent as 0. After a successful transfer the creator profile is loaded again;
    // the message is shown either way.
    val transfer = { direction: String ->
        viewModel.transferStyx(amount.value.toIntOrNull() ?: 0, direction) { ok, text ->
            message.value = text
            // The dashboard shows the creator account from the profile.
            if (ok) scope.launch { viewModel.loadCreatorProfile() }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Styx übertragen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Nutzerkonto: $userStyx Styx · Creator-Konto: $creatorStyx Styx", fontSize = 13.sp)
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.filter { c -> c.isDigit() } },
                    label = { Text("Anzahl Styx") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                message.value?.let { Text(it, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Row {
                // Both directions need a non-empty amount, and the direction string goes to
                // transferStyx unchanged.
                TextButton(onClick = { transfer("to_creator") }, enabled = amount.value.isNotEmpty()) { Text("Ins Creator-Konto") }
                TextButton(onClick = { transfer("to_user") }, enabled = amount.value.isNotEmpty()) { Text("Aufs Nutzerkonto") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel)) } },
    )
}

/** Length and the ISO 7064 mod-97 check of an IBAN without spaces. */
private fun isPlausibleIban(iban: String): Boolean {
    // Accepts 15 to 34 characters that start with two letters. The first four characters then move
    // to the end before the check.
    if (iban.length !in 15..34 || !iban.take(2).all { it.isLetter() }) return false
    val rearranged = iban.drop(4) + iban.take(4)
    var remainder = 0
    for (c in rearranged) {
        // Each letter becomes a two-digit number, from A as 10 up to Z as 35, so B feeds in 1 and
        // then 1. Digits are folded in one at a time modulo 97, which keeps the remainder below 97
        // and avoids overflow on long numbers.
        val digits = if (c.isDigit()) c.toString() else (c - 'A' + 10).toString()
        for (d in digits) remainder = (remainder * 10 + (d - '0')) % 97
    }
    // A valid IBAN leaves a remainder of 1 under the mod-97 rule.
    return remainder == 1
}
