/*
 * Shows the Styx balance screen: the user's balance from the view model, the store's packages once
 * they have been queried, a card-payment button and a fixed list of what Styx are spent on.
 * Products are fetched once when the screen enters composition. A tap on a package runs the
 * billing provider's purchase in the screen's coroutine scope and passes any non-null result to
 * initBilling. Each new billing message starts a burst of coin popups and a snackbar. A frame loop
 * then moves and fades the popups until none is left, while a Canvas laid over the content draws
 * them.
 */
package com.pellavio.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.billing.StyxProduct
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.createStripePaymentIntent
import com.pellavio.app.ui.initBilling
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Gold used for the balance number and for the outer disc of each popup coin.
 */
private val COIN_GOLD = Color(0xFFFFC107)

/**
 * Styx-Guthaben: Kontostand, wofür Styx gebraucht werden, und die Kaufpakete des App-Stores.
 * Eine Gutschrift ([MainViewModel.billingMessage]) lässt Münzen aufsteigen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoinsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val user = viewModel.currentUser.collectAsState()
    val billingMessage = viewModel.billingMessage.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Coins in flight. The frame loop below empties this list, and the loop ends once the list is
    // empty.
    val popups = remember { mutableStateOf<List<CoinPopup>>(emptyList()) }
    // What the store offers (null while it is asked); a completed purchase is credited by the server.
    val products = remember { mutableStateOf<List<StyxProduct>?>(null) }
    // This is null when the context is not an Activity; in that case buy does nothing, because
    // purchase needs an Activity.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // Keyed by Unit, so the store is asked once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { products.value = viewModel.billingProvider.queryProducts() }
    // The purchase runs in the screen's scope, so leaving the screen cancels that coroutine.
    // initBilling is called only when purchase returns a non-null value.
    val buy: (StyxProduct) -> Unit = { p -> activity?.let { a -> scope.launch { viewModel.billingProvider.purchase(a, p)?.let { viewModel.initBilling(it) } } } }
    val payByCard: () -> Unit = {
        scope.launch {
            // A null secret shows a snackbar, launched in the screen's scope; the callback's
            // second argument is not read.
            viewModel.createStripePaymentIntent { secret, _ ->
                if (secret == null) scope.launch { snackbarHostState.showSnackbar("Die Kartenzahlung ist gerade nicht möglich.") }
            }
        }
    }

    // Keyed by the message itself, so each different message restarts this effect, but the same
    // text arriving twice in a row does not. A null message returns at once.
    LaunchedEffect(billingMessage.value) {
        val msg = billingMessage.value ?: return@LaunchedEffect
        // Zwölf Münzen steigen vom unteren Rand auf und verblassen in etwa 1,5 s.
        popups.value = List(12) { CoinPopup(Random.nextFloat(), 1f + Random.nextFloat() * 0.2f) }
        // showSnackbar suspends until the snackbar is dismissed. The popups are set before it, so
        // they start moving right away.
        snackbarHostState.showSnackbar(msg)
    }
    // Keyed by whether popups exist. A burst that starts while the loop is still running keeps the
    // key true, so the loop is not restarted; it simply picks up the new list.
    LaunchedEffect(popups.value.isNotEmpty()) {
        var last = 0L
        while (popups.value.isNotEmpty()) {
            // Suspends until the next frame and yields that frame's time in milliseconds.
            val now = withFrameMillis { it }
            // The first frame has no earlier time to subtract from, so a step of 16 ms is assumed.
            val dt = if (last == 0L) 16L else now - last
            last = now
            // y and alpha both fall by dt/1500 each frame, so a 16 ms frame lowers each by about
            // 0.0107. A coin starting at alpha 1 is dropped after about 1500 ms, having risen one
            // full screen height.
            popups.value = popups.value
                .map { it.copy(y = it.y - dt / 1500f, alpha = it.alpha - dt / 1500f) }
                .filter { it.alpha > 0f }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Styx") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF2B2100))) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Dein Guthaben", color = Color.White.copy(alpha = 0.8f))
                        // Shows 0 while no user is loaded.
                        Text("🪙 ${user.value?.styx ?: 0}", color = COIN_GOLD, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Styx", color = Color.White.copy(alpha = 0.8f))
                    }
                }
                Text("Styx kaufen", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The package card appears only for a non-empty list. While the list is null
                // (still querying), neither this card nor the empty notice below is shown.
                products.value?.takeIf { it.isNotEmpty() }?.let { offered ->
                    Card(Modifier.fillMaxWidth()) {
                        offered.forEach { p -> SettingsItem(Icons.Default.ShoppingCart, p.displayName, p.formattedPrice, onClick = { buy(p) }) }
                    }
                }
                // Only an empty answer from the store shows this notice.
                if (products.value?.isEmpty() == true) Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Gerade sind keine Styx-Pakete erhältlich.", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Der Kauf über den App-Store ist auf diesem Gerät nicht verfügbar. Styx bekommst du weiterhin über Spiele, Belohnungen und Geschenke.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Shown whatever the store returned, including while the query is still running.
                OutlinedButton(onClick = payByCard, modifier = Modifier.fillMaxWidth()) { Text("Mit Karte bezahlen") }
                Text("Wofür du Styx brauchst", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Card(Modifier.fillMaxWidth()) {
                    // These prices are fixed text in this screen; they are not read from the
                    // store.
                    SettingsItem(Icons.Default.Verified, "Verifizierungshaken", "5000 Styx")
                    HorizontalDivider()
                    SettingsItem(Icons.Default.PhotoCamera, "Stealth-Screenshots", "1000 Styx")
                    HorizontalDivider()
                    SettingsItem(Icons.Default.Visibility, "Besucherliste in der Nähe", "300 Styx")
                    HorizontalDivider()
                    SettingsItem(Icons.Default.Restore, "Ausgeblendetes Profil zurückholen", "5 Styx")
                }
            }
            // Drawn after the Column inside the same Box, so the coins lie on top of the scrolling
            // content across the whole area.
            Canvas(Modifier.fillMaxSize()) {
                popups.value.forEach { p ->
                    val c = Offset(p.x * size.width, p.y * size.height)
                    // Alpha is clamped to 0..1 for the colour. A 14 dp gold disc with a lighter 8
                    // dp disc on top forms one coin.
                    drawCircle(COIN_GOLD.copy(alpha = p.alpha.coerceIn(0f, 1f)), 14.dp.toPx(), c)
                    drawCircle(Color(0xFFFFE082).copy(alpha = p.alpha.coerceIn(0f, 1f)), 8.dp.toPx(), c)
                }
            }
        }
    }
}
