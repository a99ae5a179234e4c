/*
 * Composable screens for the games area: the hub with the coin and JUMP or Die leaderboards, the
 * game picker, the invitation screens, and the play and result screens of JUMP and Run, drawing
 * and guessing, and Tic Tac Toe, plus a contact picker and the game history. Most screens draw
 * only the values they are given and report taps through callbacks, so the caller decides which
 * phase is shown and in what order. The JUMP and Run result card and the drawing board are
 * recorded into GraphicsLayers while they are drawn. Drawing strokes carry coordinates relative to
 * the board, and drawStroke scales them back to pixels.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.GameMonthWinner
import com.pellavio.app.data.network.GameRankingEntry
import com.pellavio.app.data.network.GamingHistoryEntry
import com.pellavio.app.data.network.JodLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.launch

// ── Hub ───────────────────────────────────────────────────────────────────────

/**
 * Ranglisten (Mehrspieler: Münzen, Einzelspieler: JUMP or Die) und der Start eines neuen Spiels.
 * Die gezeigte Rangliste lässt sich als Bild teilen.
 */
@Composable
internal fun HubScreen(
    ranking: List<GameRankingEntry>,
    rankingResetAt: String,
    lastMonthTop3: List<GameMonthWinner>,
    jodCurrentMonth: List<JodLeaderboardEntry>,
    jodPrevMonth: List<JodLeaderboardEntry>,
    initialLeaderboardMode: Int,
    onPlay: () -> Unit,
) {
    // Selects the leaderboard: 0 is the coin ranking and 1 is JUMP or Die. remember has no key, so
    // initialLeaderboardMode is read only on the first composition, and a later change of that
    // argument does not switch the tab.
    val mode = remember { mutableStateOf(initialLeaderboardMode) }
    val context = LocalContext.current
    // This scope belongs to the composition, so a share started from the header is cancelled if
    // the hub leaves the screen before the share finishes.
    val scope = rememberCoroutineScope()
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Button(onClick = onPlay, modifier = Modifier.fillMaxWidth().height(56.dp), content = gamesNewGameButtonContent) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The toggles are lambdas that take a Modifier so each can receive weight(1f) from
                // the Row scope. The active mode is drawn as a filled Button and the other as an
                // OutlinedButton. Tapping either one only writes mode.
                val multi: @Composable (Modifier) -> Unit = { m ->
                    if (mode.value == 0) Button(onClick = { mode.value = 0 }, modifier = m, content = gamesMultiplayerButtonText)
                    else OutlinedButton(onClick = { mode.value = 0 }, modifier = m, content = gamesMultiplayerButtonText)
                }
                val solo: @Composable (Modifier) -> Unit = { m ->
                    if (mode.value == 1) Button(onClick = { mode.value = 1 }, modifier = m, content = gamesSingleplayerButtonText)
                    else OutlinedButton(onClick = { mode.value = 1 }, modifier = m, content = gamesSingleplayerButtonText)
                }
                multi(Modifier.weight(1f))
                solo(Modifier.weight(1f))
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (mode.value == 0) "Münz-Rangliste" else "JUMP or Die – dieser Monat",
                    Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold
                )
                // The state object is passed, not mode.value, together with both the coin list and
                // the current JUMP or Die list. The work runs in scope, not in the click handler.
                IconButton(onClick = { scope.launch { shareLeaderboard(ranking, context, jodCurrentMonth, mode) } }) {
                    Icon(Icons.Default.Share, contentDescription = "Rangliste teilen")
                }
            }
        }
        // Each branch adds its own empty-state item. The reset date appears only when it is
        // non-blank, and a previous-month section appears only when its list is non-empty.
        if (mode.value == 0) {
            if (rankingResetAt.isNotBlank()) item { Text("Zurücksetzung: $rankingResetAt", style = MaterialTheme.typography.bodySmall) }
            if (ranking.isEmpty()) item { Text("Noch keine Einträge", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Each key combines the rank, the userId (or the username when userId is null) and the
            // index. Two entries with the same rank and user therefore still get distinct keys.
            // For example, rank 2 and userId 42 at index 1 gives r_2_42_1.
            items(
                ranking.size,
                key = RankingKeyLambda({ i, e -> "r_${e.rank}_${e.userId ?: e.username}_$i" }, ranking),
                contentType = RankingTypeLambda(ranking),
                itemContent = { with(RankingItemLambda(ranking)) { invoke(it) } }
            )
            if (lastMonthTop3.isNotEmpty()) {
                item { Text("Beste des Vormonats", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                // The index suffix keeps winner keys unique even when a rank and a name repeat.
                items(
                    lastMonthTop3.size,
                    key = WinnerKeyLambda({ i, w -> "w_${w.rank}_${w.username}_$i" }, lastMonthTop3),
                    contentType = WinnerTypeLambda(lastMonthTop3),
                    itemContent = { with(WinnerItemLambda(lastMonthTop3)) { invoke(it) } }
                )
            }
        } else {
            // These items have no keys, so rows are tracked by position. Only the current month
            // gets an empty-state text. An empty previous month is left out together with its
            // heading.
            if (jodCurrentMonth.isEmpty()) item { Text("Noch keine Einträge", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The score is shown as points, where the coin ranking shows coins.
            items(jodCurrentMonth.size) { i -> jodCurrentMonth[i].let { RankRow(it.rank, it.username, "${it.score} Punkte") } }
            if (jodPrevMonth.isNotEmpty()) {
                item { Text("Vormonat", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                items(jodPrevMonth.size) { i -> jodPrevMonth[i].let { RankRow(it.rank, it.username, "${it.score} Punkte") } }
            }
        }
    }
}

/** Zeile der Münz-Rangliste: Platz, Name und Münzsumme. */
@Composable
internal fun RankingRow(entry: GameRankingEntry) {
    // Uses the same row layout as the JUMP or Die entries. Only the value text differs.
    RankRow(entry.rank, entry.username, "${entry.totalCoins} Münzen")
}

/**
 * A fixed 36dp rank column keeps names aligned from row to row. The name takes the remaining
 * width, and the value sits at the end.
 */
@Composable
private fun RankRow(rank: Int, name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$rank.", modifier = Modifier.width(36.dp), fontWeight = FontWeight.Bold)
        Text(name, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.primary)
    }
}

// ── Spielauswahl ──────────────────────────────────────────────────────────────

@Composable
internal fun GameSelectScreen(onSelect: (GameType) -> Unit, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // There is one card per GameType entry, in enum order, so a new entry shows up here
        // without other changes. PINBALL draws its own card content. Every other game gets the
        // dark card with a title, a subtitle and a play icon.
        GameType.entries.forEach { type ->
            Card(Modifier.fillMaxWidth().height(110.dp).clickable { onSelect(type) }) {
                if (type == GameType.PINBALL) {
                    GamesScreenCardContent()
                } else {
                    Row(
                        Modifier.fillMaxSize().background(Color(0xFF1B1F3B)).padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(gameTitle(type), style = MaterialTheme.typography.titleLarge, color = Color.White, fontWeight = FontWeight.ExtraBold)
                            Text(gameSubtitle(type), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                        }
                        Box(Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary)) { GamesScreenPlayIcon() }
                    }
                }
            }
        }
        TextButton(onClick = onBack, content = gamesBackButtonText)
    }
}

/** Anzeigename eines Spiels, wie ihn auch die Einladungsnachricht nennt. */
internal fun gameTitle(type: GameType): String = when (type) {
    // This when over the enum has no else branch. A new GameType will not compile until it has a
    // title here and a subtitle in gameSubtitle.
    GameType.JUMP_AND_RUN -> "JUMP and Run"
    GameType.ACTIVITY -> "Zeichnen & Raten"
    GameType.TIC_TAC_TOE -> "Tic Tac Toe"
    GameType.TILT_N_DROP -> "Neon Tilt 'n' Drop"
    GameType.JUMP_OR_DIE -> "JUMP or Die"
    GameType.PINBALL -> "Flipper"
}

/**
 * Each subtitle sits under the title in GameSelectScreen. It names the player count first, then
 * gives a short hint.
 */
private fun gameSubtitle(type: GameType): String = when (type) {
    GameType.JUMP_AND_RUN -> "2 Spieler • Wer zuerst am Ziel ist"
    GameType.ACTIVITY -> "2 Spieler • Zeichnen und Begriffe raten"
    GameType.TIC_TAC_TOE -> "2 Spieler • Je drei Steine"
    GameType.TILT_N_DROP -> "2 Spieler • Handy neigen"
    GameType.JUMP_OR_DIE -> "Solo • Immer höher"
    GameType.PINBALL -> "Solo"
}

// ── Einladungen ───────────────────────────────────────────────────────────────

@Composable
internal fun WaitingScreen(partnerName: String, onCancel: () -> Unit) {
    // Shows a spinner with partnerName. The only action withdraws the invitation through onCancel.
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text("Warte auf $partnerName …", style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        OutlinedButton(onClick = onCancel) { Text("Einladung zurückziehen") }
    }
}

@Composable
internal fun InviteReceivedScreen(inviterName: String, onAccept: () -> Unit, onDecline: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // Decline is the outlined button on the left. Accept is the filled button on the right.
        Text("$inviterName lädt dich zu einem Spiel ein", style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onDecline, content = gamesInviteDeclineButtonText)
            Button(onClick = onAccept, content = gamesAcceptButtonText)
        }
    }
}

// ── JUMP and Run: Figur, Countdown, Ergebnis ─────────────────────────────────

@Composable
internal fun CharSelectScreen(
    myName: String?,
    partnerName: String,
    myCharacter: GameCharacter?,
    partnerCharacter: GameCharacter?,
    myReady: Boolean,
    partnerReady: Boolean,
    selectedLevel: Int,
    totalCoins: Int,
    onCharSelect: (GameCharacter) -> Unit,
    onLevelSelect: (Int) -> Unit,
    onReady: () -> Unit,
) {
    // Once myReady is true, the character cells and the level buttons are disabled, which freezes
    // the choice. The partner's character and ready state are only displayed here.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Wähle deine Figur", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Deine Münzen: $totalCoins", color = MaterialTheme.colorScheme.primary)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            GameCharacter.entries.forEach { c ->
                val selected = c == myCharacter
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Gray, RoundedCornerShape(12.dp))
                        .clickable(enabled = !myReady) { onCharSelect(c) }.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // c.color goes straight into Color(...), so it holds the packed color value of
                    // the character.
                    Box(Modifier.size(48.dp).clip(CircleShape).background(Color(c.color)))
                    Text(c.label)
                    // The partner's name appears under the character they picked. Nothing in this
                    // screen stops both players from picking the same character.
                    if (c == partnerCharacter) Text(partnerName, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Text("Level", style = MaterialTheme.typography.titleMedium)
        // Only levels 1 and 2 are offered. The level equal to selectedLevel is the filled button.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (1..2).forEach { lvl ->
                if (lvl == selectedLevel) Button(onClick = { onLevelSelect(lvl) }, enabled = !myReady) { Text("Level $lvl") }
                else OutlinedButton(onClick = { onLevelSelect(lvl) }, enabled = !myReady) { Text("Level $lvl") }
            }
        }
        // When myName is null, "Du" is shown in its place.
        Text("${myName ?: "Du"}: ${if (myReady) "bereit" else "wählt …"}")
        Text("$partnerName: ${if (partnerReady) "bereit" else "wählt …"}")
        // Ready needs a chosen character. It can be pressed once, because myReady then disables
        // it.
        Button(onClick = onReady, enabled = myCharacter != null && !myReady, modifier = Modifier.fillMaxWidth()) { Text("Bereit") }
    }
}

@Composable
internal fun CountdownScreen(value: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$value", fontSize = 96.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun ResultsScreen(
    coins: Int,
    duration: Int,
    isWin: Boolean,
    partnerName: String,
    myWantsPlayAgain: Boolean,
    partnerWantsPlayAgain: Boolean,
    onPlayAgain: () -> Unit,
    onBackToHub: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val graphicsContext = LocalGraphicsContext.current
    // The layer is created once and kept across recompositions. The DisposableEffect hands the
    // layer and the graphics context to GameResultLayerDisposable, whose result serves as the
    // effect's dispose handler when the screen leaves.
    val layer = remember { graphicsContext.createGraphicsLayer() }
    DisposableEffect(layer) { GameResultLayerDisposable(graphicsContext, layer) }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        // Die Karte wird in eine Ebene aufgenommen, damit sie sich als Bild teilen lässt.
        Surface(
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 4.dp,
            modifier = Modifier.drawWithContent { layer.record { this@drawWithContent.drawContent() }; drawLayer(layer) }
        ) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (isWin) "Gewonnen!" else "Verloren", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // duration is in seconds and is shown as m:ss. For example, 125 gives 125 / 60 = 2
                // and 125 % 60 = 5, padded to 05, so the text reads 2:05.
                Text("JUMP and Run • ${duration / 60}:${"%02d".format(duration % 60)}")
                // The local player appears as "Du", with coins used both as the score text and as
                // the coin count. The partner gets an empty score and -1 for coins.
                GameResultCardPlayers(isWin, false, "Du", "$coins", coins, partnerName, "", -1)
            }
        }
        // Shares whatever the layer last recorded, which is the card as drawn in the most recent
        // frame.
        IconButton(onClick = { scope.launch { GameResultShare(layer, ctx).share() } }, content = gamesShareIcon)
        // The two hints exclude each other. When both flags are set, neither hint is shown.
        if (myWantsPlayAgain && !partnerWantsPlayAgain) Text("Warte auf $partnerName …")
        if (partnerWantsPlayAgain && !myWantsPlayAgain) Text("$partnerName möchte noch einmal spielen")
        // The button disables itself after the first tap, so the wish can be sent only once from
        // here.
        Button(onClick = onPlayAgain, enabled = !myWantsPlayAgain) { Text("Nochmal spielen") }
        OutlinedButton(onClick = onBackToHub, content = gamesHubButtonText)
    }
}

/** Eine Zeile der Ergebniskarte: Platz, Name, Punkte und Münzen (-1 = keine Angabe). */
@Composable
internal fun GamePlayerRow(position: Int, name: String, score: String, coins: Int, highlight: Boolean) {
    // A blank score and a negative coin count are skipped, which shrinks the row to just the
    // position and the name.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$position.", fontWeight = FontWeight.Bold)
        Text(name, fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal, color = if (highlight) MaterialTheme.colorScheme.primary else Color.Unspecified)
        if (score.isNotBlank()) Text(score)
        if (coins >= 0) Text("$coins Münzen", style = MaterialTheme.typography.bodySmall)
    }
}

// ── Zeichnen & Raten ──────────────────────────────────────────────────────────

private val ACTIVITY_COLORS = listOf(0xFF000000L, 0xFFE53935L, 0xFF1E88E5L, 0xFF43A047L, 0xFFFDD835L, 0xFF8E24AAL, 0xFFFFFFFFL)

/**
 * One screen serves both roles. isDrawer decides which controls appear and whose strokes are
 * painted.
 */
@Composable
internal fun ActivityGameScreen(
    sketchGraphicsLayer: GraphicsLayer,
    isDrawer: Boolean,
    currentWord: String,
    wordChoices: List<String>,
    wordChosen: Boolean,
    coins: Int,
    timerSeconds: Int,
    myStrokes: List<DrawStroke>,
    myCurrentStroke: DrawStroke?,
    partnerStrokes: List<DrawStroke>,
    partnerCurrentStroke: DrawStroke?,
    guessText: String,
    correctWord: String,
    selectedColor: Long,
    strokeWidth: Float,
    onGuessTextChange: (String) -> Unit,
    onGuessSend: () -> Unit,
    onWordChosen: (String) -> Unit,
    onDrawComplete: (DrawStroke) -> Unit,
    onDrawPointerMoved: (DrawStroke) -> Unit,
    onClearCanvas: () -> Unit,
    onColorSelected: (Long) -> Unit,
    onStrokeWidthChange: (Float) -> Unit,
) {
    // The pointer handler is keyed only on color and width. These wrappers let it call the newest
    // callbacks without restarting the gesture when the parent passes new lambdas. A change of
    // color or width does restart it, so the next stroke uses the new style.
    val color by rememberUpdatedState(selectedColor)
    val width by rememberUpdatedState(strokeWidth)
    val complete by rememberUpdatedState(onDrawComplete)
    val moved by rememberUpdatedState(onDrawPointerMoved)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("⏱ ${timerSeconds}s", fontWeight = FontWeight.Bold)
            Text("$coins Münzen", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        when {
            // The order of the branches matters. A drawer without a word picks one, and a drawer
            // with a word sees it. For the guesser, a non-blank correctWord wins over every other
            // state, even when wordChosen is false. Otherwise the guesser either waits for a word
            // or is asked to guess.
            isDrawer && !wordChosen -> {
                Text("Wähle einen Begriff zum Zeichnen", style = MaterialTheme.typography.titleMedium)
                wordChoices.forEach { w -> FilledTonalButton(onClick = { onWordChosen(w) }, modifier = Modifier.fillMaxWidth()) { Text(w) } }
            }
            isDrawer -> Text("Zeichne: $currentWord", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            correctWord.isNotBlank() -> Text("Richtig! Es war „$correctWord“", color = Color(0xFF43A047), fontWeight = FontWeight.Bold)
            !wordChosen -> Text("Der Zeichner wählt einen Begriff …")
            else -> Text("Was wird gezeichnet?", style = MaterialTheme.typography.titleMedium)
        }
        // Punkte werden relativ zur Zeichenfläche (0..1) übertragen, damit beide Geräte gleich zeichnen.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(Color.White)
                .drawWithContent { sketchGraphicsLayer.record { this@drawWithContent.drawContent() }; drawLayer(sketchGraphicsLayer) }
                .then(if (isDrawer && wordChosen) Modifier.pointerInput(color, width) {
                    // The handler gets the board size in pixels, the current color and width, and
                    // callbacks for the stroke in progress and the finished stroke. It is attached
                    // only while the drawer has a word, so the guesser has no input on the board.
                    with(StrokePointerInputHandler(size.width.toFloat(), size.height.toFloat(), { moved(it) }, color, width, { complete(it) })) { invoke() }
                } else Modifier)
        ) {
            // The drawer paints their own strokes and the guesser paints the partner's strokes.
            // The unfinished stroke is appended last, so it lies on top.
            Canvas(Modifier.fillMaxSize()) {
                (if (isDrawer) myStrokes + listOfNotNull(myCurrentStroke) else partnerStrokes + listOfNotNull(partnerCurrentStroke))
                    .forEach { drawStroke(it) }
            }
        }
        if (isDrawer && wordChosen) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Swatches are ARGB longs compared directly with selectedColor. If selectedColor
                // is not in the list, no swatch gets the thick border.
                ACTIVITY_COLORS.forEach { c ->
                    Box(
                        Modifier.size(28.dp).clip(CircleShape).background(Color(c))
                            .border(if (c == selectedColor) 3.dp else 1.dp, Color.Gray, CircleShape)
                            .clickable { onColorSelected(c) }
                    )
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClearCanvas) { Text("Löschen") }
            }
            // Width runs from 4 to 40 and is reported through onStrokeWidthChange. The screen
            // keeps no copy of its own, so the caller must feed the value back.
            Slider(value = strokeWidth, onValueChange = onStrokeWidthChange, valueRange = 4f..40f)
        } else if (!isDrawer) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = guessText, onValueChange = onGuessTextChange, modifier = Modifier.weight(1f), singleLine = true, placeholder = { Text("Dein Tipp") })
                Spacer(Modifier.width(8.dp))
                // A guess needs a chosen word and non-blank text.
                Button(onClick = onGuessSend, enabled = wordChosen && guessText.isNotBlank()) { Text("Raten") }
            }
        }
    }
}

/** Zeichnet einen Strich, dessen Punkte (x, y abwechselnd) relativ zur Fläche gegeben sind. */
internal fun DrawScope.drawStroke(stroke: DrawStroke) {
    val pts = stroke.points
    // With fewer than two values there is not even one point, so nothing is drawn.
    if (pts.size < 2) return
    val path = Path().apply {
        moveTo(pts[0] * size.width, pts[1] * size.height)
        var i = 2
        // The loop walks the pairs from the second point on. A trailing unpaired value is ignored,
        // because i + 1 must be in range. For example, on a 200×100 canvas, the values 0.5, 0.2,
        // 1.0, 1.0 move to (100, 20) and draw a line to (200, 100).
        while (i + 1 < pts.size) { lineTo(pts[i] * size.width, pts[i + 1] * size.height); i += 2 }
    }
    // A single point would make a path without length, so it is drawn as a dot whose diameter is
    // stroke.width. Longer strokes use round caps and joins that match the shape of that dot.
    if (pts.size == 2) {
        drawCircle(Color(stroke.colorArgb), stroke.width / 2, Offset(pts[0] * size.width, pts[1] * size.height))
    } else {
        drawPath(path, Color(stroke.colorArgb), style = Stroke(stroke.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
internal fun ActivityResultsScreen(coins: Int, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("Zeit abgelaufen!", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Gemeinsam erspielt: $coins Münzen", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onBack, content = gamesHubButtonText)
    }
}

// ── Tic Tac Toe ───────────────────────────────────────────────────────────────

@Composable
internal fun TicTacToeScreen(
    mySymbol: Char,
    board: List<TttCell>,
    isMyTurn: Boolean,
    partnerName: String,
    onMove: (Int, Int) -> Unit,
    onBackToHub: () -> Unit,
) {
    // Collects the cells holding my symbol. placedAt orders them by age, and the smallest value is
    // the oldest.
    val mine = board.filter { it.player == mySymbol }
    // Der älteste eigene Stein verschwindet beim nächsten Zug, sobald drei liegen.
    val expiring = if (mine.size >= 3) mine.minBy { it.placedAt } else null
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Du spielst $mySymbol gegen $partnerName")
        Text(if (isMyTurn) "Du bist am Zug" else "$partnerName ist am Zug", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Column(Modifier.fillMaxWidth(0.9f).aspectRatio(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (r in 0..2) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (c in 0..2) {
                        // Each cell is looked up by row and column, and a missing cell is empty.
                        // If two cells share a position, the first one in the list is drawn.
                        val cell = board.firstOrNull { it.row == r && it.col == c }
                        Box(
                            Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable(enabled = isMyTurn) { onMove(r, c) }
                                .semantics { contentDescription = "Feld ${r + 1}-${c + 1}" },
                            contentAlignment = Alignment.Center
                        ) {
                            if (cell != null) {
                                // X is blue and any other symbol is red. The stone that vanishes
                                // next is faded to 40 % alpha.
                                Text(
                                    cell.player.toString(), fontSize = 48.sp, fontWeight = FontWeight.ExtraBold,
                                    color = (if (cell.player == 'X') Color(0xFF1E88E5) else Color(0xFFE53935)).copy(alpha = if (cell == expiring) 0.4f else 1f)
                                )
                            }
                        }
                    }
                }
            }
        }
        Text("Jeder hat höchstens drei Steine; der älteste verschwindet.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = onBackToHub, content = gamesHubButtonText)
    }
}

@Composable
internal fun TicTacToeResultsScreen(
    isWinner: Boolean,
    isDraw: Boolean,
    partnerName: String,
    countdownSeconds: Int,
    onRematch: () -> Unit,
    onBackToHub: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        // isDraw is checked before the winner flag, so a draw is shown even if isWinner is also
        // true.
        Text(
            when { isDraw -> "Unentschieden"; isWinner -> "Du hast gewonnen!"; else -> "$partnerName hat gewonnen" },
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        // The countdown line is hidden when the value is zero or below.
        if (countdownSeconds > 0) Text("Zurück zur Übersicht in $countdownSeconds s", style = MaterialTheme.typography.bodySmall)
        Button(onClick = onRematch) { Text("Revanche") }
        OutlinedButton(onClick = onBackToHub, content = gamesHubButtonText)
    }
}

// ── Kontaktwahl und Verlauf ───────────────────────────────────────────────────

@Composable
internal fun ContactPickerDialog(contacts: List<ContactEntity>, onContactPicked: (ContactEntity) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm button: picking a row is the confirmation, and dismissing only cancels.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Mitspieler wählen") },
        text = {
            if (contacts.isEmpty()) Text("Keine Kontakte")
            else LazyColumn(Modifier.height(360.dp)) {
                // Bots are filtered out after the empty check. A list of only bots therefore shows
                // an empty list rather than "Keine Kontakte".
                val people = contacts.filter { !it.isBot }
                // userId is the key, so it must be unique among the listed contacts, because
                // LazyColumn rejects duplicate keys.
                items(people.size, key = { people[it].userId }) { i -> ItemsIndexedItemContent(people, onContactPicked)(this, i) }
            }
        }
    )
}

@Composable
internal fun GameHistoryScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Both states are local to the screen. The list starts empty and loading starts true, and
    // loadGameHistory receives both states to update.
    val entries = remember { mutableStateOf<List<GamingHistoryEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Keyed on Unit, so the load runs once when the screen enters composition and is cancelled if
    // the screen leaves first.
    LaunchedEffect(Unit) { loadGameHistory(viewModel, entries, loading) }
    Surface(Modifier.fillMaxSize()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = gamesBackIcon)
                Text("Spielhistorie", style = MaterialTheme.typography.titleLarge)
            }
            HorizontalDivider()
            // The spinner shows as long as loading is true, even if entries already holds data.
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                entries.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Noch keine Spiele") }
                else -> {
                    val list = entries.value
                    LazyColumn(Modifier.fillMaxSize()) {
                        // An entry with a blank id falls back to its index as the key. For
                        // example, a blank id at position 3 gets the Int 3, which never equals a
                        // String id such as "3".
                        items(
                            list.size,
                            key = GameHistoryItemKey({ i, e -> if (e.id.isBlank()) i else e.id }, list),
                            contentType = GameHistoryItemContentType(list),
                            itemContent = { GameHistoryItemContent(list)(this, it) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun GameHistoryRow(entry: GamingHistoryEntry) {
    // Maps the game type strings of history entries to display names. Both "ttt" and "tic_tac_toe"
    // mean Tic Tac Toe, and an unknown type is shown exactly as it came.
    val label = when (entry.gameType) {
        "jump_run" -> "JUMP and Run"
        "activity" -> "Zeichnen & Raten"
        "ttt", "tic_tac_toe" -> "Tic Tac Toe"
        "jod" -> "JUMP or Die"
        "pinball" -> "Flipper"
        else -> entry.gameType
    }
    ListItem(
        headlineContent = { Text(label + (entry.opponentUsername?.let { " gegen $it" } ?: "")) },
        supportingContent = { Text("${entry.coins} Münzen • ${entry.durationSeconds}s" + (entry.playedAt?.let { " • $it" } ?: "")) },
        trailingContent = {
            Text(
                when (entry.result) { "win" -> "Sieg"; "draw" -> "Unentschieden"; else -> "Niederlage" },
                color = when (entry.result) { "win" -> Color(0xFF43A047); "draw" -> MaterialTheme.colorScheme.onSurfaceVariant; else -> MaterialTheme.colorScheme.error },
                fontWeight = FontWeight.Bold
            )
        }
    )
}
