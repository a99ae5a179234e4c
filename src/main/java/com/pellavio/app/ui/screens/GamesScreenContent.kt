/*
 * Drives the games area as a state machine keyed on the shared phase value: each composition draws
 * the one screen for the current phase, and user actions rewrite the state holders passed into the
 * constructor. The caller owns every holder, so each write here recomposes this content and is
 * also seen by any other code that holds the same state. Every outgoing action goes through
 * viewModel.sendGameWsMessage with a message type, the partner's id and a payload map. Finished
 * jump-and-run rounds and tic-tac-toe wins are saved in viewModel coroutines. A typical path runs
 * hub, game select, invite, character select, countdown, playing and results; on the accepting
 * side the drawing and tic-tac-toe games skip character select, and three game types hand off to
 * navigation callbacks instead of a phase.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.pellavio.app.data.local.ContactEntity
import com.pellavio.app.data.local.UserEntity
import com.pellavio.app.data.network.GameMonthWinner
import com.pellavio.app.data.network.GameRankingEntry
import com.pellavio.app.data.network.JodLeaderboardEntry
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.claimTttReward
import com.pellavio.app.ui.insertGameInviteSystemMessage
import com.pellavio.app.ui.saveGameSession
import kotlinx.coroutines.launch

// ── Main composable ───────────────────────────────────────────────────────────

internal class GamesScreenContent(
    private val initialLeaderboardMode: Int,
    private val onNavigateToJumpOrDie: (() -> Unit)?,
    private val onNavigateToPinball: (() -> Unit)?,
    private val preselectedGamePartner: State<Pair<String, String>?>,
    private val viewModel: MainViewModel,
    private val currentUser: State<UserEntity?>,
    private val handleCancelInvite: () -> Unit,
    private val onNavigateToTiltNDrop: (() -> Unit)?,
    private val activitySketchLayer: GraphicsLayer,
    private val phase: MutableState<GamePhase>,
    private val ranking: MutableState<List<GameRankingEntry>>,
    private val rankingResetAt: MutableState<String>,
    private val lastMonthTop3: MutableState<List<GameMonthWinner>>,
    private val jodCurrentMonth: MutableState<List<JodLeaderboardEntry>>,
    private val jodPrevMonth: MutableState<List<JodLeaderboardEntry>>,
    private val gamesBlocked: Boolean,
    private val selectedGameType: MutableState<GameType>,
    private val partnerId: MutableState<String>,
    private val partnerName: MutableState<String>,
    private val showContactPicker: MutableState<Boolean>,
    private val resetActivityRound: (Boolean) -> Unit,
    private val activityIsHost: MutableState<Boolean>,
    private val activityCoins: MutableIntState,
    private val activityTimer: MutableIntState,
    private val tttMySymbol: MutableState<Char>,
    private val tttBoard: MutableState<List<TttCell>>,
    private val tttIsMyTurn: MutableState<Boolean>,
    private val tttWon: MutableState<Char?>,
    private val tttRewardClaimed: MutableState<Boolean>,
    private val myCharacter: MutableState<GameCharacter?>,
    private val partnerCharacter: MutableState<GameCharacter?>,
    private val myReady: MutableState<Boolean>,
    private val partnerReady: MutableState<Boolean>,
    private val selectedLevel: MutableIntState,
    private val myTotalCoins: MutableIntState,
    private val countdownValue: MutableIntState,
    private val partnerState: MutableState<PlayerState?>,
    private val myState: MutableState<PlayerState>,
    private val resultCoins: MutableIntState,
    private val gameStartTime: MutableLongState,
    private val resultDuration: MutableIntState,
    private val resultWon: MutableState<Boolean>,
    private val partnerEliminated: MutableState<Boolean>,
    private val myWantsPlayAgain: MutableState<Boolean>,
    private val partnerWantsPlayAgain: MutableState<Boolean>,
    private val activityIsDrawer: MutableState<Boolean>,
    private val activityCurrentWord: MutableState<String>,
    private val activityWordChoices: MutableState<List<String>>,
    private val activityWordChosen: MutableState<Boolean>,
    private val activityMyStrokes: MutableState<List<DrawStroke>>,
    private val activityMyCurrentStroke: MutableState<DrawStroke?>,
    private val activityPartnerStrokes: MutableState<List<DrawStroke>>,
    private val activityPartnerCurrent: MutableState<DrawStroke?>,
    private val activityGuessText: MutableState<String>,
    private val activityCorrectWord: MutableState<String>,
    private val activitySelectedColor: MutableLongState,
    private val activityStrokeWidth: MutableFloatState,
    private val activityLastPartialSent: MutableLongState,
    private val tttResultsCountdown: MutableState<Int>,
    private val tttRoundNumber: MutableState<Int>,
    private val contacts: State<List<ContactEntity>>,
    private val showHistory: MutableState<Boolean>,
) {
    // The operator lets an instance be called like a composable function. All holders are read
    // during composition, so a change to any of them triggers recomposition of this content.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Box stacks its children in order: first the phase screen, then the contact picker, then
        // the history overlay. The later ones therefore draw on top of whatever phase is active.
        Box(Modifier.fillMaxSize().padding(paddingValues)) {

            // Only the branch that matches the current phase renders. Setting phase.value from any
            // callback below swaps the screen on the next recomposition.
            when (phase.value) {

                    // ── 1. Hub ────────────────────────────────────────────────────────
                    GamePhase.HUB -> {
                        // Both leaderboards come straight from the passed lists. onPlay does
                        // nothing while gamesBlocked is true, so the user stays on the hub.
                        HubScreen(
                            ranking = ranking.value,
                            rankingResetAt = rankingResetAt.value,
                            lastMonthTop3 = lastMonthTop3.value,
                            jodCurrentMonth = jodCurrentMonth.value,
                            jodPrevMonth = jodPrevMonth.value,
                            initialLeaderboardMode = initialLeaderboardMode,
                            onPlay = { if (!gamesBlocked) phase.value = GamePhase.GAME_SELECT }
                        )
                    }

                    // ── 2. Game select ────────────────────────────────────────────────
                    GamePhase.GAME_SELECT -> {
                        // The chosen type is stored before anything else because the contact
                        // picker's invite and later accept handling read selectedGameType, not the
                        // callback argument.
                        GameSelectScreen(
                            onSelect = { type ->
                                selectedGameType.value = type
                                when (type) {
                                    // JUMP_OR_DIE and PINBALL skip invites entirely. If the
                                    // matching callback is null, the tap only updates
                                    // selectedGameType and the select screen stays.
                                    GameType.JUMP_OR_DIE -> onNavigateToJumpOrDie?.invoke()
                                    GameType.PINBALL     -> onNavigateToPinball?.invoke()
                                    else -> {
                                        // A preselected partner is a (user id, display name) pair.
                                        // When it is present, the contact picker is skipped and
                                        // the invite goes out immediately.
                                        val preselect = preselectedGamePartner.value
                                        if (preselect != null) {
                                            partnerId.value = preselect.first
                                            partnerName.value = preselect.second
                                            // The preselection is cleared after being copied into
                                            // partnerId and partnerName, so a later game selection
                                            // does not reuse the same partner without asking.
                                            viewModel.clearPreselectedGamePartner()
                                            // The invite payload holds the sender's name, or an
                                            // empty string when there is no current user, plus the
                                            // enum name of the game type for the receiver to map
                                            // back.
                                            viewModel.sendGameWsMessage(
                                                "game_invite", preselect.first,
                                                mapOf("from_name" to (currentUser.value?.name ?: ""), "game_type" to type.name)
                                            )
                                            // This label is only for the system chat message. The
                                            // when is used as a value without an else branch, so
                                            // Kotlin requires it to cover every GameType. Adding a
                                            // constant breaks compilation here, and in the
                                            // matching block at the contact picker, until a label
                                            // is added.
                                            val gameLabel = when (type) {
                                                GameType.JUMP_AND_RUN  -> "JUMP and Run"
                                                GameType.ACTIVITY       -> "Zeichnen & Raten"
                                                GameType.TIC_TAC_TOE   -> "Tic Tac Toe"
                                                GameType.TILT_N_DROP   -> "Neon Tilt 'n' Drop"
                                                GameType.JUMP_OR_DIE   -> "JUMP or Die"
                                                GameType.PINBALL        -> "Flipper"
                                            }
                                            // The invite is recorded in the chat with that
                                            // partner; the partner's user id serves as the chat
                                            // id.
                                            viewModel.insertGameInviteSystemMessage(gameLabel, preselect.first)
                                            if (type == GameType.TILT_N_DROP) {
                                                // The inviting side sets itself up as player 1 here.
                                                // The accepting side later calls the same method
                                                // with initiatorIsPlayer1 = false.
                                                viewModel.setTiltNDropParams(preselect.first, preselect.second, initiatorIsPlayer1 = true)
                                            }
                                            // The inviter switches to the waiting screen, whose
                                            // cancel action is the handleCancelInvite callback
                                            // passed in.
                                            phase.value = GamePhase.INVITE_SENT
                                        } else {
                                            // Without a preselected partner, only the picker
                                            // opens. Its pick handler below then sends the invite
                                            // for the selectedGameType stored above.
                                            showContactPicker.value = true
                                        }
                                    }
                                }
                            },
                            onBack = { phase.value = GamePhase.HUB }
                        )
                    }

                    // ── 3. Waiting for partner ────────────────────────────────────────
                    GamePhase.INVITE_SENT -> {
                        // partnerName here comes from either the preselection or the contact
                        // picker, whichever started the invite.
                        WaitingScreen(
                            partnerName = partnerName.value,
                            onCancel    = handleCancelInvite
                        )
                    }

                    // ── 4. Invite received (we are the challenged player) ─────────────
                    GamePhase.INVITE_RECEIVED -> {
                        // For the challenged player, partnerName holds the inviter's name at this
                        // point.
                        val inviterName = partnerName.value
                        InviteReceivedScreen(
                            inviterName = inviterName,
                            onAccept = {
                                if (gamesBlocked) {
                                    // When games are blocked, tapping accept sends a decline and
                                    // returns to the hub. Unlike onDecline, this path leaves
                                    // partnerId as it is.
                                    viewModel.sendGameWsMessage("game_decline", partnerId.value, emptyMap())
                                    phase.value = GamePhase.HUB
                                } else {
                                // The accept payload carries this user's name, falling back to an
                                // empty string, so the inviter can display it.
                                viewModel.sendGameWsMessage("game_accept", partnerId.value, mapOf("from_name" to (currentUser.value?.name ?: "")))
                                // Setup depends on the game type stored for this invite. Each
                                // branch initialises only the state for its own game before
                                // switching phase.
                                when (selectedGameType.value) {
                                    GameType.ACTIVITY -> {
                                        // The accepting player is not the host. Coins start at 0
                                        // and the timer at 120, the same values
                                        // ActivityResultsScreen's onBack restores.
                                        activityIsHost.value = false
                                        activityCoins.intValue = 0
                                        activityTimer.intValue = 120
                                        resetActivityRound(false)
                                        phase.value = GamePhase.ACTIVITY_PLAYING
                                    }
                                    GameType.TIC_TAC_TOE -> {
                                        // The accepting player takes O and waits. This matches
                                        // onRematch, where whoever holds X gets the first turn.
                                        tttMySymbol.value = 'O'
                                        tttBoard.value = emptyList()
                                        tttIsMyTurn.value = false
                                        tttWon.value = null
                                        // tttRewardClaimed is cleared so that a win in this new
                                        // round can claim its reward once.
                                        tttRewardClaimed.value = false
                                        phase.value = GamePhase.TIC_TAC_TOE_PLAYING
                                    }
                                    GameType.TILT_N_DROP -> {
                                        // The accepting side registers as player 2 and leaves
                                        // through the navigation callback. phase is not changed on
                                        // this path, so it still reads INVITE_RECEIVED afterwards.
                                        viewModel.setTiltNDropParams(partnerId.value, partnerName.value, initiatorIsPlayer1 = false)
                                        onNavigateToTiltNDrop?.invoke()
                                    }
                                    else -> phase.value = GamePhase.CHAR_SELECT
                                }
                                }
                            },
                            onDecline = {
                                viewModel.sendGameWsMessage("game_decline", partnerId.value, emptyMap())
                                phase.value = GamePhase.HUB
                                partnerId.value = ""
                            }
                        )
                    }

                    // ── 5. Character + level selection ────────────────────────────────
                    GamePhase.CHAR_SELECT -> {
                        // Character and level choices are sent to the partner as soon as they are
                        // made. Level is sent as an int and character by its enum name, so both
                        // screens show the same selection.
                        CharSelectScreen(
                            myName = currentUser.value?.name,
                            partnerName = partnerName.value,
                            myCharacter = myCharacter.value,
                            partnerCharacter = partnerCharacter.value,
                            myReady = myReady.value,
                            partnerReady = partnerReady.value,
                            selectedLevel = selectedLevel.intValue,
                            totalCoins = myTotalCoins.intValue,
                            onCharSelect = { char ->
                                myCharacter.value = char
                                viewModel.sendGameWsMessage("game_char_select", partnerId.value, mapOf("character" to char.name))
                            },
                            onLevelSelect = { level ->
                                selectedLevel.intValue = level
                                viewModel.sendGameWsMessage("game_level_select", partnerId.value, mapOf("level" to level))
                            },
                            onReady = {
                                if (myCharacter.value != null) {
                                    // Ready is accepted only after a character is picked. With
                                    // myCharacter still null, tapping ready changes nothing and
                                    // sends nothing.
                                    myReady.value = true
                                    viewModel.sendGameWsMessage("game_ready", partnerId.value, emptyMap())
                                    // This callback moves to COUNTDOWN only if the partner was
                                    // already ready. If this player readies first, the phase stays
                                    // CHAR_SELECT after this call.
                                    if (partnerReady.value) phase.value = GamePhase.COUNTDOWN
                                }
                            }
                        )
                    }

                    // ── 6. Countdown ──────────────────────────────────────────────────
                    GamePhase.COUNTDOWN -> {
                        // This branch only displays countdownValue. It has no callbacks and
                        // changes no state.
                        CountdownScreen(countdownValue.intValue)
                    }

                    // ── Activity: game ────────────────────────────────────────────────────
                    GamePhase.ACTIVITY_PLAYING -> {
                        val isDrawer  = activityIsDrawer.value
                        val myStrokes = activityMyStrokes.value

                        // All canvas state lives in the holders here. The screen reports strokes,
                        // guesses and word picks back through callbacks that update those holders
                        // and mirror the changes to the partner. Completed strokes are appended by
                        // building a new list, so the state holder sees a changed value. The
                        // chosen word stays local: activity_word_chosen is sent with an empty
                        // payload.
                        ActivityGameScreen(
                            sketchGraphicsLayer  = activitySketchLayer,
                            isDrawer             = isDrawer,
                            currentWord          = activityCurrentWord.value,
                            wordChoices          = activityWordChoices.value,
                            wordChosen           = activityWordChosen.value,
                            coins                = activityCoins.intValue,
                            timerSeconds         = activityTimer.intValue,
                            myStrokes            = myStrokes,
                            myCurrentStroke      = activityMyCurrentStroke.value,
                            partnerStrokes       = activityPartnerStrokes.value,
                            partnerCurrentStroke = activityPartnerCurrent.value,
                            guessText            = activityGuessText.value,
                            correctWord          = activityCorrectWord.value,
                            selectedColor        = activitySelectedColor.longValue,
                            strokeWidth          = activityStrokeWidth.floatValue,
                            onGuessTextChange    = { activityGuessText.value = it },
                            onGuessSend          = {
                                val text = activityGuessText.value
                                if (text.isNotBlank()) {
                                    // Blank or whitespace-only guesses are not sent. A sent guess
                                    // goes out verbatim, and the input field is then cleared.
                                    viewModel.sendGameWsMessage("activity_guess", partnerId.value, mapOf("text" to text))
                                    activityGuessText.value = ""
                                }
                            },
                            onWordChosen         = { word ->
                                activityCurrentWord.value = word
                                activityWordChosen.value = true
                                viewModel.sendGameWsMessage("activity_word_chosen", partnerId.value, emptyMap())
                            },
                            onDrawComplete       = { stroke ->
                                activityMyStrokes.value = activityMyStrokes.value + stroke
                                activityMyCurrentStroke.value = null
                                viewModel.sendGameWsMessage("activity_draw_stroke", partnerId.value, mapOf(
                                    "points" to stroke.points,
                                    "color"  to stroke.colorArgb,
                                    "width"  to stroke.width
                                ))
                            },
                            onDrawPointerMoved   = { stroke ->
                                activityMyCurrentStroke.value = stroke
                                val now = System.currentTimeMillis()
                                if (now - activityLastPartialSent.longValue > 50) {
                                    // Partial strokes are throttled to one message per more than
                                    // 50 ms, while the local current stroke still updates on every
                                    // move. Example: last send at 1000; moves at 1030 and 1050 are
                                    // skipped because 50 is not greater than 50; a move at 1051
                                    // sends and stamps 1051. The finished stroke is always sent by
                                    // onDrawComplete, so skipped partials do not lose the final
                                    // shape.
                                    activityLastPartialSent.longValue = now
                                    // Each partial carries every point of the in-progress stroke
                                    // so far, not only the points since the previous partial.
                                    viewModel.sendGameWsMessage("activity_draw_partial", partnerId.value, mapOf(
                                        "points" to stroke.points,
                                        "color"  to stroke.colorArgb,
                                        "width"  to stroke.width
                                    ))
                                }
                            },
                            onClearCanvas        = {
                                activityMyStrokes.value = emptyList()
                                activityMyCurrentStroke.value = null
                                viewModel.sendGameWsMessage("activity_draw_clear", partnerId.value, emptyMap())
                            },
                            onColorSelected      = { activitySelectedColor.longValue = it },
                            onStrokeWidthChange  = { activityStrokeWidth.floatValue = it }
                        )
                    }

                    // ── Activity: results ─────────────────────────────────────────────────
                    GamePhase.ACTIVITY_RESULTS -> {
                        // onBack returns every round holder to its starting value, with timer 120,
                        // coins 0 and empty strokes. It also clears the partner, so the next
                        // invite starts fresh. Selected colour, stroke width and activityIsHost
                        // keep their values.
                        ActivityResultsScreen(
                            coins  = activityCoins.intValue,
                            onBack = {
                                activityIsDrawer.value    = false
                                activityCurrentWord.value = ""
                                activityWordChoices.value = emptyList()
                                activityWordChosen.value  = false
                                activityCoins.intValue    = 0
                                activityTimer.intValue    = 120
                                activityMyStrokes.value        = emptyList()
                                activityMyCurrentStroke.value  = null
                                activityPartnerStrokes.value   = emptyList()
                                activityPartnerCurrent.value   = null
                                activityCorrectWord.value      = ""
                                activityGuessText.value        = ""
                                partnerId.value                = ""
                                partnerName.value              = ""
                                phase.value                    = GamePhase.HUB
                            }
                        )
                    }

                    // ── 7. Playing ────────────────────────────────────────────────────
                    GamePhase.PLAYING -> {
                        // When either character is null, a fixed fallback constant is used. In the
                        // game_state payload, y is sent as newState.y minus the lastSentPartnerY
                        // value reported by the canvas, not as the absolute y. skyCoins is
                        // converted to a list for the map.
                        GameCanvas(
                            myCharacter = myCharacter.value ?: GameCharacter.MARIO_ALT,
                            partnerCharacter = partnerCharacter.value ?: GameCharacter.LUIGI_ALT,
                            partnerState = partnerState.value,
                            level = selectedLevel.intValue,
                            onStateUpdate = { newState, lastSentPartnerY ->
                                myState.value = newState
                                viewModel.sendGameWsMessage("game_state", partnerId.value, mapOf(
                                    "x" to newState.x, "y" to (newState.y - lastSentPartnerY),
                                    "vx" to newState.velocityX, "facing_right" to newState.facingRight,
                                    "coins" to newState.coinsCollected, "reached_goal" to newState.reachedGoal,
                                    "sky_coins" to newState.skyCoins.toList()
                                ))
                                if (newState.reachedGoal) {
                                    // Reaching the goal ends the round as a win right away,
                                    // whatever the partner's state.
                                    resultCoins.intValue = newState.coinsCollected
                                    // Elapsed seconds are truncated by integer division. Example:
                                    // start 10_000 ms and now 73_900 ms give 63_900 / 1000 = 63.
                                    resultDuration.intValue = ((System.currentTimeMillis() - gameStartTime.longValue) / 1000).toInt()
                                    resultWon.value = true
                                    phase.value = GamePhase.RESULTS
                                    // The save runs in viewModelScope, so it continues after this
                                    // screen leaves composition. Its arguments are read from the
                                    // holders that were just set.
                                    viewModel.viewModelScope.launch { viewModel.saveGameSession(selectedLevel.intValue, resultCoins.intValue, resultDuration.intValue, "win", "jump_run", partnerId.value, partnerName.value) }
                                }
                            },
                            onLocalDead = { coins ->
                                resultCoins.intValue = coins
                                resultDuration.intValue = ((System.currentTimeMillis() - gameStartTime.longValue) / 1000).toInt()
                                resultWon.value = partnerEliminated.value
                                phase.value = GamePhase.RESULTS
                                // Tell partner the game ended, unless they were already eliminated
                                if (!partnerEliminated.value) {
                                    // game_end is sent only while the partner is still in the
                                    // game. If the partner was already eliminated, this death
                                    // makes the round a win, because resultWon copies
                                    // partnerEliminated, and the session is saved as a win. The
                                    // sky-fall path below always counts as a loss and always sends
                                    // game_sky_fall, whatever partnerEliminated holds.
                                    viewModel.sendGameWsMessage("game_end", partnerId.value, emptyMap())
                                }
                                viewModel.viewModelScope.launch { viewModel.saveGameSession(
                                    selectedLevel.intValue, resultCoins.intValue, resultDuration.intValue,
                                    if (partnerEliminated.value) "win" else "lose",
                                    "jump_run", partnerId.value, partnerName.value
                                ) }
                            },
                            onLocalDeadFromSky = { coins ->
                                resultCoins.intValue = coins
                                resultDuration.intValue = ((System.currentTimeMillis() - gameStartTime.longValue) / 1000).toInt()
                                resultWon.value = false
                                phase.value = GamePhase.RESULTS
                                // Tell partner we fell from the sky
                                viewModel.sendGameWsMessage("game_sky_fall", partnerId.value, emptyMap())
                                viewModel.viewModelScope.launch { viewModel.saveGameSession(selectedLevel.intValue, resultCoins.intValue, resultDuration.intValue, "lose", "jump_run", partnerId.value, partnerName.value) }
                            }
                        )
                    }


            // ── Results ───────────────────────────────────────────────────────────
                    GamePhase.RESULTS -> {
                        // Play again works as a handshake. Each side sets its own flag and sends
                        // play_again, and only the side whose partner flag is already true resets
                        // and moves on. If this player taps first, only the flag and the message
                        // change here.
                        ResultsScreen(
                            coins             = resultCoins.intValue,
                            duration          = resultDuration.intValue,
                            isWin             = resultWon.value,
                            partnerName       = partnerName.value,
                            myWantsPlayAgain  = myWantsPlayAgain.value,
                            partnerWantsPlayAgain = partnerWantsPlayAgain.value,
                            onPlayAgain = {
                                myWantsPlayAgain.value = true
                                viewModel.sendGameWsMessage("play_again", partnerId.value, emptyMap())
                                if (partnerWantsPlayAgain.value) {
                                    // Both ready — reset character state and go back to char select
                                    myCharacter.value   = null
                                    // This reset matches onBackToHub, except that partnerId and
                                    // partnerName are kept so the new round goes to the same
                                    // partner.
                                    partnerCharacter.value = null
                                    myReady.value       = false
                                    partnerReady.value  = false
                                    myWantsPlayAgain.value    = false
                                    partnerWantsPlayAgain.value = false
                                    // myState starts from a fresh default PlayerState, and
                                    // partnerState stays null until new partner state is written.
                                    myState.value       = PlayerState()
                                    partnerState.value  = null
                                    partnerEliminated.value = false
                                    // Both rematch and leaving reset the level to 1, so a new
                                    // round does not inherit the previous level.
                                    selectedLevel.intValue  = 1
                                    phase.value = GamePhase.CHAR_SELECT
                                }
                            },
                            onBackToHub = {
                                myCharacter.value   = null
                                partnerCharacter.value = null
                                myReady.value       = false
                                partnerReady.value  = false
                                myWantsPlayAgain.value    = false
                                partnerWantsPlayAgain.value = false
                                myState.value       = PlayerState()
                                partnerState.value  = null
                                partnerEliminated.value = false
                                partnerId.value     = ""
                                partnerName.value   = ""
                                selectedLevel.intValue  = 1
                                phase.value = GamePhase.HUB
                            }
                        )
                    }

            // ── Tic Tac Toe: game ─────────────────────────────────────────────────
                    GamePhase.TIC_TAC_TOE_PLAYING -> {
                        // Moves use expiring stones: each player has at most three on the board,
                        // and placing a fourth removes that player's oldest. onMove does nothing
                        // unless it is this player's turn and no winner is set.
                        TicTacToeScreen(
                            mySymbol  = tttMySymbol.value,
                            board     = tttBoard.value,
                            isMyTurn  = tttIsMyTurn.value,
                            partnerName = partnerName.value,
                            onMove    = { row, col ->
                                if (tttIsMyTurn.value && tttWon.value == null) {
                                    // The placement time is stored as placedAt. It is the only
                                    // ordering used to choose which stone expires.
                                    val now = System.currentTimeMillis()
                                    val sym = tttMySymbol.value
                                    val board = tttBoard.value
                                    // Expire own oldest stone if this player already has 3
                                    val mySymbols = board.filter { it.player == sym }
                                    val boardAfterExpiry = if (mySymbols.size >= 3) {
                                        val oldest = mySymbols.minBy { it.placedAt }
                                        board.filter { it != oldest }
                                    } else board
                                    // Place new stone if cell is now free
                                    if (boardAfterExpiry.none { it.row == row && it.col == col }) {
                                        val newBoard = boardAfterExpiry + TttCell(row, col, sym, now)
                                        tttBoard.value = newBoard
                                        // The turn passes to the partner before sending, so a
                                        // second quick tap fails the guard and cannot place
                                        // another stone.
                                        tttIsMyTurn.value = false
                                        // The move message carries row, column and symbol but not
                                        // the placedAt timestamp.
                                        viewModel.sendGameWsMessage("ttt_move", partnerId.value,
                                            mapOf("row" to row, "col" to col, "symbol" to sym.toString()))
                                        // Only the board after this player's own move is checked.
                                        // With no winner, the phase stays on playing.
                                        val winner = checkTttWinner(newBoard)
                                        if (winner != null) {
                                            tttWon.value = winner
                                            // ttt_end is sent with the winner's character whenever
                                            // a winner is found. The reward is claimed only when
                                            // that winner is this player's symbol.
                                            viewModel.sendGameWsMessage("ttt_end", partnerId.value,
                                                mapOf("winner" to winner.toString()))
                                            if (winner == tttMySymbol.value && !tttRewardClaimed.value) {
                                                // The flag is set before launching, so a second win
                                                // check in the same round cannot claim again. It is
                                                // cleared again on accept and on rematch.
                                                tttRewardClaimed.value = true
                                                viewModel.viewModelScope.launch { viewModel.claimTttReward("win", partnerId.value, partnerName.value) }
                                            }
                                            phase.value = GamePhase.TIC_TAC_TOE_RESULTS
                                        }
                                    }
                                }
                            },
                            onBackToHub = {
                                tttBoard.value   = emptyList()
                                tttWon.value     = null
                                partnerId.value  = ""
                                partnerName.value = ""
                                phase.value      = GamePhase.HUB
                            }
                        )
                    }

            // ── Tic Tac Toe: results ──────────────────────────────────────────────
                    GamePhase.TIC_TAC_TOE_RESULTS -> {
                        // isWinner compares the stored result with this player's symbol, and 'D'
                        // is read as a draw. If tttWon were null, both flags would be false.
                        val isWinner = tttWon.value == tttMySymbol.value
                        val isDraw   = tttWon.value == 'D'
                        // onRematch swaps symbols each round, and whoever now holds X gets the
                        // first turn. Example: the accepting player held O and waited in round 1;
                        // after a rematch they hold X and tttIsMyTurn is true. The rematch message
                        // is sent after the local reset. Unlike the back action on the playing
                        // screen, this back action also resets tttRoundNumber to 0.
                        TicTacToeResultsScreen(
                            isWinner    = isWinner,
                            isDraw      = isDraw,
                            partnerName = partnerName.value,
                            countdownSeconds = tttResultsCountdown.value,
                            onRematch   = {
                                // Swap symbols each round
                                tttRoundNumber.value   += 1
                                tttMySymbol.value      = if (tttMySymbol.value == 'X') 'O' else 'X'
                                tttBoard.value         = emptyList()
                                tttWon.value           = null
                                tttRewardClaimed.value = false
                                tttIsMyTurn.value      = tttMySymbol.value == 'X'
                                phase.value            = GamePhase.TIC_TAC_TOE_PLAYING
                                viewModel.sendGameWsMessage("ttt_rematch", partnerId.value, emptyMap())
                            },
                            onBackToHub = {
                                tttBoard.value   = emptyList()
                                tttWon.value     = null
                                partnerId.value  = ""
                                partnerName.value = ""
                                tttRoundNumber.value = 0
                                phase.value      = GamePhase.HUB
                            }
                        )
                    }

            } // end when

            // The picker is drawn independently of the phase, in practice over GAME_SELECT, and
            // only showContactPicker controls it.
            if (showContactPicker.value) {
                // Picking a contact closes the dialog, stores the partner and falls back to
                // fakeNumber when username is null. It then sends the same invite and chat message
                // as the preselected path, for the current selectedGameType.
                ContactPickerDialog(
                    contacts = contacts.value,
                    onContactPicked = { contact ->
                        showContactPicker.value = false
                        partnerId.value = contact.userId
                        partnerName.value = contact.username ?: contact.fakeNumber
                        // Send game invite
                        viewModel.sendGameWsMessage("game_invite", contact.userId, mapOf(
                            "from_name" to (currentUser.value?.name ?: ""),
                            "game_type" to selectedGameType.value.name
                        ))
                        viewModel.insertGameInviteSystemMessage(chatId = contact.userId, gameName = when (selectedGameType.value) {
                            // These labels duplicate the ones in the preselected path, so both
                            // blocks must change together to keep chat messages consistent.
                            GameType.JUMP_AND_RUN -> "JUMP and Run"
                            GameType.ACTIVITY     -> "Zeichnen & Raten"
                            GameType.TIC_TAC_TOE  -> "Tic Tac Toe"
                            GameType.TILT_N_DROP  -> "Neon Tilt 'n' Drop"
                            GameType.JUMP_OR_DIE  -> "JUMP or Die"
                            GameType.PINBALL      -> "Flipper"
                        })
                        if (selectedGameType.value == GameType.TILT_N_DROP) {
                            // This is the same player-1 setup as the preselected path, using the
                            // same name fallback as partnerName.
                            viewModel.setTiltNDropParams(contact.userId, contact.username ?: contact.fakeNumber, initiatorIsPlayer1 = true)
                        }
                        phase.value = GamePhase.INVITE_SENT
                    },
                    onDismiss = { showContactPicker.value = false }
                )
            }

                // ── Game History ──────────────────────────────────────────────────────
                if (showHistory.value) {
                    // The history screen is drawn last, so it covers both the phase screen and the
                    // picker. It receives the viewModel directly, and its back action only hides
                    // it.
                    GameHistoryScreen(
                        viewModel = viewModel,
                        onBack = { showHistory.value = false }
                    )
                }

        } // end Box
    }
}
