/*
 * Runs the games hub and the multiplayer games. The screen's state lives in remembered Compose
 * states, which are handed to GamesScreenCollector to apply incoming game events and to
 * GamesScreenContent to draw the current phase. The phase state drives the effects here: entering
 * HUB reloads the rankings, while COUNTDOWN, ACTIVITY_PLAYING and TIC_TAC_TOE_RESULTS run
 * one-second timers that then move to the next phase. Messages to the partner go through
 * viewModel.sendGameWsMessage, addressed with partnerId. checkTttWinner and isCorrectGuess are
 * pure helpers for judging Tic Tac Toe boards and drawing guesses.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.network.GameMonthWinner
import com.pellavio.app.data.network.GameRankingEntry
import com.pellavio.app.data.network.JodLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.insertGameCancelSystemMessage
import com.pellavio.app.ui.saveGameSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Phasen des Spiele-Screens; GamesScreenContent zeichnet je Phase einen eigenen Teil. */
enum class GamePhase {
    HUB, GAME_SELECT, INVITE_SENT, INVITE_RECEIVED, CHAR_SELECT, COUNTDOWN, PLAYING, RESULTS,
    ACTIVITY_PLAYING, ACTIVITY_RESULTS, TIC_TAC_TOE_PLAYING, TIC_TAC_TOE_RESULTS
}

/** Spielfiguren für "JUMP and Run"; der Name geht als "character" an den Mitspieler. */
enum class GameCharacter(val label: String, val color: Long) {
    /**
     * color is a packed ARGB value; charSprites in GameSpriteArt turns it into the placeholder
     * fill colour, and label is the visible name.
     */
    MARIO_ALT("Rot", 0xFFE53935),
    LUIGI_ALT("Grün", 0xFF43A047),
    PEACH_ALT("Pink", 0xFFEC407A),
}

/**
 * Zustand einer Spielfigur in Weltkoordinaten. [skyCoins] sind die Ids der eingesammelten
 * Himmelsmünzen; sie verschwinden bei beiden Spielern.
 */
data class PlayerState(
    val x: Float = 60f,
    val y: Float = 0f,
    val velocityX: Float = 0f,
    val velocityY: Float = 0f,
    val facingRight: Boolean = true,
    val coinsCollected: Int = 0,
    val reachedGoal: Boolean = false,
    val skyCoins: Set<Int> = emptySet(),
)

/** Begriffe für "Zeichnen & Raten"; der Zeichner wählt einen von drei. */
private val ACTIVITY_WORDS = listOf(
    "Haus", "Baum", "Sonne", "Katze", "Hund", "Auto", "Fahrrad", "Blume", "Fisch", "Schiff",
    "Brille", "Schlüssel", "Regenschirm", "Mond", "Apfel", "Banane", "Gitarre", "Uhr", "Schneemann",
    "Flugzeug", "Zug", "Herz", "Stern", "Pizza", "Rakete", "Vogel", "Berg", "Tasse", "Kerze", "Krone"
)

/** Gewinner eines Tic-Tac-Toe-Bretts: das Symbol mit drei in einer Reihe, 'D' bei vollem Brett, sonst null. */
internal fun checkTttWinner(board: List<TttCell>): Char? {
    /**
     * Squares are (row, col) pairs: three rows, then three columns, then both diagonals, so there
     * are eight lines in total.
     */
    val lines = listOf(
        listOf(0 to 0, 0 to 1, 0 to 2), listOf(1 to 0, 1 to 1, 1 to 2), listOf(2 to 0, 2 to 1, 2 to 2),
        listOf(0 to 0, 1 to 0, 2 to 0), listOf(0 to 1, 1 to 1, 2 to 1), listOf(0 to 2, 1 to 2, 2 to 2),
        listOf(0 to 0, 1 to 1, 2 to 2), listOf(0 to 2, 1 to 1, 2 to 0)
    )
    /**
     * If two cells share a position, associateBy keeps the later one, so the board's last entry
     * for a square counts.
     */
    val at = board.associateBy { it.row to it.col }
    for (line in lines) {
        // A square with no cell on the board maps to null.
        val symbols = line.map { at[it]?.player }
        // A line whose first square is empty is skipped, so three empty squares never count as a
        // win.
        val first = symbols.first() ?: continue
        if (symbols.all { it == first }) return first
    }
    /**
     * A draw is reported only after all eight lines fail. A full board that holds a winning line
     * therefore returns the winner. Fullness is judged by the cell count, so a board with 9 or
     * more cells and no line gives 'D'.
     */
    return if (board.size >= 9) 'D' else null
}

/** Ein Rateversuch zählt ohne Rücksicht auf Groß-/Kleinschreibung, Leerzeichen und Umlaut-Schreibweise. */
internal fun isCorrectGuess(guess: String, word: String): Boolean {
    // Lowercasing comes before the umlaut replacement, so "Ä" is caught too. For example, "
    // Schlüssel " and "Schluessel" both become "schluessel", and "Regen-Schirm" becomes
    // "regenschirm" because the filter drops the hyphen.
    fun norm(s: String) = s.trim().lowercase()
        .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
        .filter { it.isLetterOrDigit() }
    // Without the blank check, a blank word and a blank guess would both normalise to the same
    // empty text and match.
    return word.isNotBlank() && norm(guess) == norm(word)
}

/**
 * Spiele-Hub: Ranglisten, Spielauswahl, Einladungen und die Mehrspieler-Spiele (JUMP and Run,
 * Zeichnen & Raten, Tic Tac Toe). Tilt 'n' Drop, JUMP or Die und Flipper haben eigene Screens.
 */
@Composable
fun GamesScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onOpenTiltNDrop: (() -> Unit)? = null,
    onOpenJumpOrDie: (() -> Unit)? = null,
    onOpenPinball: (() -> Unit)? = null,
    initialLeaderboardMode: Int = 0,
) {
    val currentUser = viewModel.currentUser.collectAsState()
    val contacts = viewModel.contacts.collectAsState(initial = emptyList<ContactEntity>())
    val preselectedGamePartner = viewModel.preselectedGamePartner.collectAsState()
    val pendingInvite = viewModel.pendingGameInvite.collectAsState()
    val childPermissions = viewModel.myChildPermissions.collectAsState()
    // Kinderkonten ohne Spielerlaubnis sehen nur die Ranglisten.
    val gamesBlocked = childPermissions.value?.canPlayGames == false

    // phase decides which part GamesScreenContent draws and which of the timed effects below runs.
    val phase = remember { mutableStateOf(GamePhase.HUB) }
    val ranking = remember { mutableStateOf<List<GameRankingEntry>>(emptyList()) }
    val rankingResetAt = remember { mutableStateOf("") }
    val lastMonthTop3 = remember { mutableStateOf<List<GameMonthWinner>>(emptyList()) }
    val jodCurrentMonth = remember { mutableStateOf<List<JodLeaderboardEntry>>(emptyList()) }
    val jodPrevMonth = remember { mutableStateOf<List<JodLeaderboardEntry>>(emptyList()) }
    val selectedGameType = remember { mutableStateOf(GameType.JUMP_AND_RUN) }
    val partnerId = remember { mutableStateOf("") }
    val partnerName = remember { mutableStateOf("") }
    val showContactPicker = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    // Zeichnen & Raten
    val activityIsHost = remember { mutableStateOf(false) }
    val activityCoins = remember { mutableIntStateOf(0) }
    // The drawing round lasts 120 seconds. The ACTIVITY_PLAYING effect counts this value down but
    // never resets it.
    val activityTimer = remember { mutableIntStateOf(120) }
    val activityIsDrawer = remember { mutableStateOf(false) }
    val activityCurrentWord = remember { mutableStateOf("") }
    val activityWordChoices = remember { mutableStateOf<List<String>>(emptyList()) }
    val activityWordChosen = remember { mutableStateOf(false) }
    val activityMyStrokes = remember { mutableStateOf<List<DrawStroke>>(emptyList()) }
    val activityMyCurrentStroke = remember { mutableStateOf<DrawStroke?>(null) }
    val activityPartnerStrokes = remember { mutableStateOf<List<DrawStroke>>(emptyList()) }
    val activityPartnerCurrent = remember { mutableStateOf<DrawStroke?>(null) }
    val activityGuessText = remember { mutableStateOf("") }
    val activityCorrectWord = remember { mutableStateOf("") }
    // Opaque black is the default brush colour, stored as ARGB.
    val activitySelectedColor = remember { mutableLongStateOf(0xFF000000L) }
    val activityStrokeWidth = remember { mutableFloatStateOf(10f) }
    val activityLastPartialSent = remember { mutableLongStateOf(0L) }
    val activitySketchLayer = rememberGraphicsLayer()
    // Tic Tac Toe
    val tttMySymbol = remember { mutableStateOf('X') }
    val tttBoard = remember { mutableStateOf<List<TttCell>>(emptyList()) }
    val tttIsMyTurn = remember { mutableStateOf(false) }
    val tttWon = remember { mutableStateOf<Char?>(null) }
    val tttRewardClaimed = remember { mutableStateOf(false) }
    // Shown during TIC_TAC_TOE_RESULTS; it counts 15 down to 1 and is set back to 0 before
    // returning to HUB.
    val tttResultsCountdown = remember { mutableStateOf(0) }
    // This is a key of the timer effect, so changing it restarts that effect even when phase stays
    // the same.
    val tttRoundNumber = remember { mutableStateOf(0) }
    // JUMP and Run
    val myCharacter = remember { mutableStateOf<GameCharacter?>(null) }
    val partnerCharacter = remember { mutableStateOf<GameCharacter?>(null) }
    val myReady = remember { mutableStateOf(false) }
    val partnerReady = remember { mutableStateOf(false) }
    val selectedLevel = remember { mutableIntStateOf(1) }
    val myTotalCoins = remember { mutableIntStateOf(0) }
    val countdownValue = remember { mutableIntStateOf(3) }
    val partnerState = remember { mutableStateOf<PlayerState?>(null) }
    // Replaced by a fresh PlayerState at the end of each countdown, so every round starts from the
    // default position.
    val myState = remember { mutableStateOf(PlayerState()) }
    val resultCoins = remember { mutableIntStateOf(0) }
    val gameStartTime = remember { mutableLongStateOf(0L) }
    val resultDuration = remember { mutableIntStateOf(0) }
    val resultWon = remember { mutableStateOf(false) }
    val partnerEliminated = remember { mutableStateOf(false) }
    val myWantsPlayAgain = remember { mutableStateOf(false) }
    val partnerWantsPlayAgain = remember { mutableStateOf(false) }

    // Neue Runde "Zeichnen & Raten": der Zeichner bekommt drei Begriffe zur Wahl.
    val resetActivityRound: (Boolean) -> Unit = { isDrawer ->
        activityIsDrawer.value = isDrawer
        activityCurrentWord.value = ""
        activityWordChoices.value = if (isDrawer) ACTIVITY_WORDS.shuffled().take(3) else emptyList()
        activityWordChosen.value = false
        activityMyStrokes.value = emptyList()
        activityMyCurrentStroke.value = null
        activityPartnerStrokes.value = emptyList()
        activityPartnerCurrent.value = null
        activityGuessText.value = ""
        activityCorrectWord.value = ""
    }

    // game_cancel is sent even when partnerId is blank, but the chat system message is written
    // only for a known partner. The final switch to HUB triggers the ranking reload.
    val handleCancelInvite: () -> Unit = {
        viewModel.sendGameWsMessage("game_cancel", partnerId.value, emptyMap())
        if (partnerId.value.isNotBlank()) viewModel.insertGameCancelSystemMessage(partnerId.value)
        partnerId.value = ""
        partnerName.value = ""
        phase.value = GamePhase.HUB
    }

    // Beim Verlassen erfährt der Mitspieler, dass die Einladung bzw. die Runde vorbei ist.
    val handleGameExit: () -> Unit = {
        when (phase.value) {
            // A sent invite is cancelled through handleCancelInvite, so the partner also gets the
            // chat system message, and the phase becomes HUB before onBack runs.
            GamePhase.INVITE_SENT -> handleCancelInvite()
            // A received invite is declined without clearing partnerId or the phase.
            GamePhase.INVITE_RECEIVED -> viewModel.sendGameWsMessage("game_decline", partnerId.value, emptyMap())
            // Running or preparing games send game_end. HUB and the result phases send nothing.
            GamePhase.PLAYING, GamePhase.CHAR_SELECT, GamePhase.COUNTDOWN,
            GamePhase.ACTIVITY_PLAYING, GamePhase.TIC_TAC_TOE_PLAYING ->
                viewModel.sendGameWsMessage("game_end", partnerId.value, emptyMap())
            else -> {}
        }
        onBack()
    }

    // Ranglisten laden, sooft die Übersicht erscheint (auch nach einem Spiel); die eigene Münzsumme steht in der Weltrangliste.
    LaunchedEffect(phase.value) {
        // The effect is keyed on phase, so it re-runs on every phase change. A change cancels a
        // request still in flight, and only HUB goes on to load.
        if (phase.value != GamePhase.HUB) return@LaunchedEffect
        // Each request has its own try, so a failed ranking call does not stop the JUMP or Die
        // leaderboard call. On any failure the previous values stay.
        try {
            val resp = viewModel.apiService.getGameRanking()
            // The body is used only when the response is successful; otherwise the ranking states
            // keep their old values.
            resp.body()?.takeIf { resp.isSuccessful }?.let { body ->
                ranking.value = body.ranking
                rankingResetAt.value = body.resetAt.orEmpty()
                lastMonthTop3.value = body.lastMonthTop3
                val myId = currentUser.value?.userId
                // The null check keeps a missing current-user id from matching an entry without a
                // userId. A user who is not ranked gets 0 coins.
                myTotalCoins.intValue = body.ranking.firstOrNull { it.userId != null && it.userId == myId }?.totalCoins ?: 0
            }
        } catch (_: Exception) { }
        try {
            val resp = viewModel.getJodLeaderboard()
            resp.body()?.takeIf { resp.isSuccessful }?.let { body ->
                jodCurrentMonth.value = body.currentMonth
                jodPrevMonth.value = body.prevMonth
            }
        } catch (_: Exception) { }
    }

    // Eine Einladung, die vor dem Öffnen des Screens kam, wird hier angezeigt.
    LaunchedEffect(pendingInvite.value) {
        val invite = pendingInvite.value ?: return@LaunchedEffect
        // Outside HUB the invite is left pending. Because this effect is keyed on pendingInvite,
        // it only reacts again when that value changes.
        if (phase.value != GamePhase.HUB) return@LaunchedEffect
        partnerId.value = invite.senderId
        partnerName.value = invite.fromName
        // An unknown game type name falls back to JUMP_AND_RUN instead of throwing.
        selectedGameType.value = runCatching { GameType.valueOf(invite.gameType) }.getOrDefault(GameType.JUMP_AND_RUN)
        phase.value = GamePhase.INVITE_RECEIVED
        // The invite is cleared after its data has been copied, so it is not shown a second time.
        viewModel.clearPendingGameInvite()
    }

    // Keyed on Unit, the collection starts once and runs while the screen stays composed. The
    // collector receives the state holders themselves and writes to them directly.
    LaunchedEffect(Unit) {
        viewModel.incomingGameEvent.collect(
            GamesScreenCollector(
                viewModel, resetActivityRound, onOpenTiltNDrop, phase, partnerId, partnerName, selectedGameType,
                activityIsHost, activityCoins, activityTimer, tttMySymbol, tttBoard, tttIsMyTurn, tttWon,
                tttRewardClaimed, partnerCharacter, selectedLevel, partnerReady, myReady, partnerState, myState,
                resultCoins, gameStartTime, resultDuration, resultWon, partnerEliminated, activityIsDrawer,
                activityWordChosen, activityPartnerCurrent, activityPartnerStrokes, activityCurrentWord,
                activityCorrectWord, partnerWantsPlayAgain, myWantsPlayAgain, myCharacter, tttRoundNumber
            )
        )
    }

    // Zeitgesteuerte Phasen: Countdown vor dem Start, Rundenuhr beim Zeichnen, Rückkehr nach Tic Tac Toe.
    LaunchedEffect(phase.value, tttRoundNumber.value) {
        // A change of phase or tttRoundNumber cancels the running timer, so leaving COUNTDOWN
        // early also drops its switch to PLAYING.
        when (phase.value) {
            GamePhase.COUNTDOWN -> {
                // The values 3, 2 and 1 are each shown for one second, so PLAYING starts about
                // three seconds later.
                for (i in 3 downTo 1) {
                    countdownValue.intValue = i
                    delay(1000)
                }
                // The own figure starts at its defaults, and no partner figure is drawn until a
                // partner update arrives. gameStartTime is the reference for the round duration.
                myState.value = PlayerState()
                partnerState.value = null
                partnerEliminated.value = false
                gameStartTime.longValue = System.currentTimeMillis()
                phase.value = GamePhase.PLAYING
            }
            GamePhase.ACTIVITY_PLAYING -> {
                // The countdown starts from the current activityTimer value; if the value is
                // already 0, the loop ends at once.
                while (activityTimer.intValue > 0) {
                    delay(1000)
                    activityTimer.intValue -= 1
                }
                // Der Gastgeber beendet die Runde für beide.
                if (activityIsHost.value) {
                    // Only the host sends activity_end and changes phase; on a guest's device the
                    // effect ends here with the phase unchanged.
                    viewModel.sendGameWsMessage("activity_end", partnerId.value, emptyMap())
                    // The coins are copied first, so the saved value is the count at the end of
                    // the round.
                    val coins = activityCoins.intValue
                    // The save is launched in viewModelScope, so it continues even if this effect
                    // is cancelled or the screen leaves composition.
                    viewModel.viewModelScope.launch {
                        // The result is "win" for any coins above 0 (for example 3 coins gives
                        // "win" and 0 gives "lose"). The duration is always saved as 120.
                        viewModel.saveGameSession(1, coins, 120, if (coins > 0) "win" else "lose", "activity", partnerId.value, partnerName.value)
                    }
                    phase.value = GamePhase.ACTIVITY_RESULTS
                }
            }
            GamePhase.TIC_TAC_TOE_RESULTS -> {
                // The results stay for 15 seconds before the board and partner are cleared.
                for (i in 15 downTo 1) {
                    tttResultsCountdown.value = i
                    delay(1000)
                }
                tttResultsCountdown.value = 0
                tttBoard.value = emptyList()
                tttWon.value = null
                partnerId.value = ""
                partnerName.value = ""
                // Resetting the round number together with the switch to HUB restarts this effect
                // in a phase where it does nothing.
                tttRoundNumber.value = 0
                phase.value = GamePhase.HUB
            }
            else -> {}
        }
    }

    // The top bar's back action goes through handleGameExit, so the partner is told before
    // leaving. GamesScreenContent(...) returns a function that is then called with the Scaffold
    // padding.
    Scaffold(topBar = { GamesTopBar(handleGameExit, showHistory) }) { padding ->
        GamesScreenContent(
            initialLeaderboardMode, onOpenJumpOrDie, onOpenPinball, preselectedGamePartner, viewModel, currentUser,
            handleCancelInvite, onOpenTiltNDrop, activitySketchLayer, phase, ranking, rankingResetAt, lastMonthTop3,
            jodCurrentMonth, jodPrevMonth, gamesBlocked, selectedGameType, partnerId, partnerName, showContactPicker,
            resetActivityRound, activityIsHost, activityCoins, activityTimer, tttMySymbol, tttBoard, tttIsMyTurn,
            tttWon, tttRewardClaimed, myCharacter, partnerCharacter, myReady, partnerReady, selectedLevel,
            myTotalCoins, countdownValue, partnerState, myState, resultCoins, gameStartTime, resultDuration,
            resultWon, partnerEliminated, myWantsPlayAgain, partnerWantsPlayAgain, activityIsDrawer,
            activityCurrentWord, activityWordChoices, activityWordChosen, activityMyStrokes, activityMyCurrentStroke,
            activityPartnerStrokes, activityPartnerCurrent, activityGuessText, activityCorrectWord,
            activitySelectedColor, activityStrokeWidth, activityLastPartialSent, tttResultsCountdown,
            tttRoundNumber, contacts, showHistory
        )(padding)
    }
}
