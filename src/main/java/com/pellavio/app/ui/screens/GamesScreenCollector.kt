/*
 * Turns each incoming WebSocket game message into writes on the Compose state holders passed to
 * the constructor, so the games screen redraws from them. The single emit method switches on the
 * message type, and most branches first check the current GamePhase, so a message arriving in the
 * wrong phase is dropped with no effect. The handled flows are invites, character and level
 * choice, the jump-and-run race, the drawing-and-guessing activity, and tic-tac-toe. Some branches
 * call back into the view model to send a reply, save a session or claim a reward. The
 * resetActivityRound callback is called with true or false depending on which side handles the
 * round change.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.WebSocketMessage
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.claimTttReward
import com.pellavio.app.ui.saveGameSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sammelt eingehende WebSocket-Spielnachrichten und setzt den Zustand
 * (mutable vars) entsprechend.
 */
internal class GamesScreenCollector(
    private val viewModel: MainViewModel,
    private val resetActivityRound: (Boolean) -> Unit,
    private val onNavigateToTiltNDrop: (() -> Unit)?,
    private val phase: MutableState<GamePhase>,
    private val partnerId: MutableState<String>,
    private val partnerName: MutableState<String>,
    private val selectedGameType: MutableState<GameType>,
    private val activityIsHost: MutableState<Boolean>,
    private val activityCoins: MutableIntState,
    private val activityTimer: MutableIntState,
    private val tttMySymbol: MutableState<Char>,
    private val tttBoard: MutableState<List<TttCell>>,
    private val tttIsMyTurn: MutableState<Boolean>,
    private val tttWon: MutableState<Char?>,
    private val tttRewardClaimed: MutableState<Boolean>,
    private val partnerCharacter: MutableState<GameCharacter?>,
    private val selectedLevel: MutableIntState,
    private val partnerReady: MutableState<Boolean>,
    private val myReady: MutableState<Boolean>,
    private val partnerState: MutableState<PlayerState?>,
    private val myState: MutableState<PlayerState>,
    private val resultCoins: MutableIntState,
    private val gameStartTime: MutableLongState,
    private val resultDuration: MutableIntState,
    private val resultWon: MutableState<Boolean>,
    private val partnerEliminated: MutableState<Boolean>,
    private val activityIsDrawer: MutableState<Boolean>,
    private val activityWordChosen: MutableState<Boolean>,
    private val activityPartnerCurrent: MutableState<DrawStroke?>,
    private val activityPartnerStrokes: MutableState<List<DrawStroke>>,
    private val activityCurrentWord: MutableState<String>,
    private val activityCorrectWord: MutableState<String>,
    private val partnerWantsPlayAgain: MutableState<Boolean>,
    private val myWantsPlayAgain: MutableState<Boolean>,
    private val myCharacter: MutableState<GameCharacter?>,
    private val tttRoundNumber: MutableState<Int>
) : FlowCollector<WebSocketMessage> {

    // Called once per collected message. Because it suspends (activity_correct delays inside it),
    // this collector handles no later message until the current call returns.
    override suspend fun emit(msg: WebSocketMessage) {
        // A payload that is not a map ends handling for every type, including types such as
        // game_ready and play_again that read nothing from it.
        val payload = msg.payload as? Map<*, *> ?: return
        when (msg.type) {
            "game_invite" -> {
                // Only accept invite if we're on the HUB screen
                if (phase.value != GamePhase.HUB) return
                // A missing sender aborts after the HUB check and leaves the phase unchanged, so
                // partnerName and the game type are only set once a sender id exists.
                partnerId.value = msg.senderId ?: return
                partnerName.value = payload["from_name"] as? String ?: "Unbekannt"
                val gameTypeStr = payload["game_type"] as? String ?: "JUMP_AND_RUN"
                // valueOf throws for any name that is not exactly a GameType constant, such as
                // lowercase "activity", so the catch falls back to JUMP_AND_RUN, the same as a
                // missing field.
                selectedGameType.value = try {
                    GameType.valueOf(gameTypeStr)
                } catch (e: Exception) {
                    GameType.JUMP_AND_RUN
                }
                phase.value = GamePhase.INVITE_RECEIVED
                // Clear from ViewModel to prevent re-triggering
                viewModel.clearPendingGameInvite()
            }

            "game_accept" -> {
                // Nur verarbeiten, wenn wir selbst eine Einladung gesendet haben
                if (phase.value != GamePhase.INVITE_SENT) return
                // The inviting side sets up the chosen game locally. ACTIVITY makes it host with
                // zero coins and a 120-second timer, and TIC_TAC_TOE gives it 'X' and the first
                // turn.
                when (selectedGameType.value) {
                    GameType.ACTIVITY -> {
                        activityIsHost.value = true
                        activityCoins.intValue = 0
                        activityTimer.intValue = 120 // 2 minutes
                        resetActivityRound(true)
                        phase.value = GamePhase.ACTIVITY_PLAYING
                    }
                    GameType.TIC_TAC_TOE -> {
                        tttMySymbol.value = 'X'
                        tttBoard.value = emptyList()
                        tttIsMyTurn.value = true
                        tttWon.value = null
                        tttRewardClaimed.value = false
                        phase.value = GamePhase.TIC_TAC_TOE_PLAYING
                    }
                    GameType.TILT_N_DROP -> {
                        // No phase is set here; if the navigation callback is null, nothing
                        // happens and the phase stays INVITE_SENT.
                        onNavigateToTiltNDrop?.invoke()
                    }
                    else -> {
                        // Any other game type, including JUMP_AND_RUN, goes to character
                        // selection.
                        phase.value = GamePhase.CHAR_SELECT
                    }
                }
            }

            "game_decline" -> {
                // Only the inviting side reacts. Unlike game_cancel, this keeps partnerName.
                if (phase.value == GamePhase.INVITE_SENT) {
                    phase.value = GamePhase.HUB
                    partnerId.value = ""
                }
            }

            "game_cancel" -> {
                // This mirrors game_decline for the invited side and also clears the partner name.
                if (phase.value == GamePhase.INVITE_RECEIVED) {
                    phase.value = GamePhase.HUB
                    partnerId.value = ""
                    partnerName.value = ""
                }
            }

            "game_char_select" -> {
                val charName = payload["character"] as? String ?: return
                try {
                    // An unknown character name leaves the partner's previous choice in place.
                    partnerCharacter.value = GameCharacter.valueOf(charName)
                } catch (e: Exception) { /* ignore invalid */ }
            }

            "game_level_select" -> {
                // Partner hat Level ausgewählt
                val level = (payload["level"] as? Number)?.toInt() ?: 1
                // A missing level defaults to 1. A value outside 1..2, such as 3, is ignored and
                // the current level stays; a value like 1.9 is truncated by toInt to 1.
                if (level in 1..2) selectedLevel.intValue = level
            }

            "game_ready" -> {
                // Partner readiness is recorded in any phase. The countdown starts here only if
                // the local player is already ready and the phase is CHAR_SELECT.
                partnerReady.value = true
                // Check if both ready
                if (myReady.value && partnerReady.value && phase.value == GamePhase.CHAR_SELECT) {
                    phase.value = GamePhase.COUNTDOWN
                }
            }

            "game_state" -> {
                // Update partner state
                val x = (payload["x"] as? Number)?.toFloat() ?: return
                // x and y are required. Without either, the partner state is not replaced and the
                // goal check below is skipped.
                val y = (payload["y"] as? Number)?.toFloat() ?: return
                val vx = (payload["vx"] as? Number)?.toFloat() ?: 0f
                val facingRight = payload["facing_right"] as? Boolean ?: true
                val coinsCollected = (payload["coins"] as? Number)?.toInt() ?: 0
                val reachedGoal = payload["reached_goal"] as? Boolean ?: false

                // Non-numeric entries are dropped and duplicates collapse, so [3, 3, "a", 5.7]
                // becomes {3, 5}.
                val skyCoins = (payload["sky_coins"] as? List<*>)
                    ?.filterIsInstance<Number>()
                    ?.map { it.toInt() }
                    ?.toSet() ?: emptySet()

                partnerState.value = PlayerState(
                    x = x, y = y, velocityX = vx,
                    facingRight = facingRight, coinsCollected = coinsCollected,
                    reachedGoal = reachedGoal, skyCoins = skyCoins
                )

                // Partner reached the goal first: this player loses
                if (reachedGoal && phase.value == GamePhase.PLAYING) {
                    val mySt = myState.value
                    resultCoins.intValue = mySt.coinsCollected
                    // Elapsed time is truncated to whole seconds, so a start 65,999 ms ago gives
                    // 65.
                    resultDuration.intValue = ((System.currentTimeMillis() - gameStartTime.longValue) / 1000).toInt()
                    resultWon.value = false
                    phase.value = GamePhase.RESULTS
                    viewModel.saveGameSession(selectedLevel.intValue, resultCoins.intValue, resultDuration.intValue, "lose", "jump_run", partnerId.value, partnerName.value)
                }
            }

            "game_end" -> {
                // The partner left before or outside a race: back to the hub.
                if (phase.value == GamePhase.CHAR_SELECT || phase.value == GamePhase.COUNTDOWN ||
                    phase.value == GamePhase.ACTIVITY_PLAYING || phase.value == GamePhase.TIC_TAC_TOE_PLAYING) {
                    // Partner data is cleared before the phase becomes HUB. Because the phase is
                    // then HUB, the PLAYING check below cannot also match for the same message.
                    partnerId.value = ""; partnerName.value = ""; phase.value = GamePhase.HUB
                }
                if (phase.value == GamePhase.PLAYING) {
                    // A partner quitting mid-race takes the same loss path as the partner reaching
                    // the goal. partnerId is still set at this point when it is passed to
                    // saveGameSession.
                    resultCoins.intValue = myState.value.coinsCollected
                    resultDuration.intValue = ((System.currentTimeMillis() - gameStartTime.longValue) / 1000).toInt()
                    resultWon.value = false
                    phase.value = GamePhase.RESULTS
                    viewModel.saveGameSession(selectedLevel.intValue, resultCoins.intValue, resultDuration.intValue, "lose", "jump_run", partnerId.value, partnerName.value)
                }
            }

            "game_sky_fall" -> {
                if (phase.value == GamePhase.PLAYING) {
                    // Only the flag changes here; the phase stays PLAYING.
                    partnerEliminated.value = true
                }
            }

            "play_again" -> {
                if (phase.value != GamePhase.RESULTS) return
                // The reset below runs only when the local player already asked to play again.
                // Otherwise the partner's wish is stored until the local side acts.
                partnerWantsPlayAgain.value = true
                // Both want to play again: reset and go back to character select
                if (myWantsPlayAgain.value) {
                    // Clears both characters, both ready flags, both play-again flags and both
                    // player states, and sets the level back to 1. The next round then starts in
                    // CHAR_SELECT like a fresh match, without a new invite.
                    myCharacter.value = null
                    partnerCharacter.value = null
                    myReady.value = false
                    partnerReady.value = false
                    myWantsPlayAgain.value = false
                    partnerWantsPlayAgain.value = false
                    myState.value = PlayerState()
                    partnerState.value = null
                    partnerEliminated.value = false
                    selectedLevel.intValue = 1
                    phase.value = GamePhase.CHAR_SELECT
                }
            }

            // ─── Aktivitäten-Minispiel Handler ─────────────────────────────────

            "activity_guess" -> {
                // Guesses are judged only on the drawer's side, and only after a word has been
                // chosen.
                if (phase.value != GamePhase.ACTIVITY_PLAYING || !activityIsDrawer.value || !activityWordChosen.value) return
                val guessText = payload["text"] as? String ?: return
                val word = activityCurrentWord.value
                if (isCorrectGuess(guessText, word)) {
                    // Correct! Award coins and move to next round
                    activityCoins.intValue += 10
                    // The drawer adds 10 coins and sends the new total, so both sides hold the
                    // same count. For example, 30 becomes 40 and 40 is sent.
                    viewModel.sendGameWsMessage(
                        "activity_correct", partnerId.value,
                        mapOf("word" to word, "coins" to activityCoins.intValue)
                    )
                    // The drawer resets with false here, while the guessing side resets with true
                    // after activity_correct.
                    resetActivityRound(false)
                }
            }

            "activity_correct" -> {
                if (phase.value != GamePhase.ACTIVITY_PLAYING || activityIsDrawer.value) return
                val word = payload["word"] as? String ?: ""
                // If coins is missing, the guesser adds 10 itself, so 40 becomes 50, matching the
                // drawer's increment.
                val coins = (payload["coins"] as? Number)?.toInt() ?: (activityCoins.intValue + 10)
                activityCoins.intValue = coins
                activityCorrectWord.value = word
                // Brief pause, then next round
                delay(1500)
                // The 1.5-second delay above holds this collector, so any message that arrives
                // meanwhile is handled only after this reset.
                resetActivityRound(true)
            }

            "ttt_move" -> {
                if (phase.value != GamePhase.TIC_TAC_TOE_PLAYING) return
                val row = (payload["row"] as? Number)?.toInt() ?: return
                val col = (payload["col"] as? Number)?.toInt() ?: return
                // Only the first character of symbol is used, and an empty string aborts the move.
                val sym = (payload["symbol"] as? String)?.firstOrNull() ?: return
                val now = System.currentTimeMillis()
                // If the partner already has 3 pieces, their oldest one is removed
                val partnerSym = sym
                // Each side keeps at most three pieces. When the partner already has three, the
                // one with the smallest placedAt is removed first; pieces placed at 100, 200 and
                // 300 lose the one at 100.
                val partnerCells = tttBoard.value.filter { it.player == partnerSym }
                var updatedBoard = if (partnerCells.size >= 3) {
                    val bouncedCell = partnerCells.minByOrNull { it.placedAt }!!
                    tttBoard.value.filter { it != bouncedCell }
                } else tttBoard.value
                // Don't place if occupied
                if (updatedBoard.any { it.row == row && it.col == col }) return
                updatedBoard = updatedBoard + TttCell(row, col, partnerSym, now)
                tttBoard.value = updatedBoard
                // Every accepted partner move hands the turn to this player, even a move that ends
                // the game.
                tttIsMyTurn.value = true
                // Check winner
                val winner = checkTttWinner(updatedBoard)
                if (winner != null) {
                    tttWon.value = winner
                    // tttRewardClaimed limits the reward to one claim per round, whether the win
                    // is found here or through ttt_end. The rematch branch clears it.
                    if (!tttRewardClaimed.value) {
                        tttRewardClaimed.value = true
                        val won = winner == tttMySymbol.value
                        viewModel.claimTttReward(if (won) "win" else "lose", partnerId.value, partnerName.value)
                    }
                    phase.value = GamePhase.TIC_TAC_TOE_RESULTS
                }
            }

            "ttt_end" -> {
                if (phase.value != GamePhase.TIC_TAC_TOE_PLAYING) return
                // The winner comes from the payload, not from the board, and an empty winner
                // string aborts.
                val winnerStr = payload["winner"] as? String ?: return
                val winner = winnerStr.firstOrNull() ?: return
                tttWon.value = winner
                if (!tttRewardClaimed.value) {
                    tttRewardClaimed.value = true
                    val won = winner == tttMySymbol.value
                    viewModel.claimTttReward(if (won) "win" else "lose", partnerId.value, partnerName.value)
                }
                phase.value = GamePhase.TIC_TAC_TOE_RESULTS
            }

            "ttt_rematch" -> {
                // A rematch is accepted during play as well as after it, so a running board is
                // restarted.
                if (phase.value == GamePhase.TIC_TAC_TOE_RESULTS || phase.value == GamePhase.TIC_TAC_TOE_PLAYING) {
                    tttRoundNumber.value++
                    tttMySymbol.value = if (tttMySymbol.value == 'X') 'O' else 'X'
                    tttBoard.value = emptyList()
                    tttWon.value = null
                    tttRewardClaimed.value = false
                    tttIsMyTurn.value = tttMySymbol.value == 'X'
                    phase.value = GamePhase.TIC_TAC_TOE_PLAYING
                }
            }

            "activity_word_chosen" -> {
                if (phase.value != GamePhase.ACTIVITY_PLAYING || activityIsDrawer.value) return
                // Only the guessing side records this. The drawer's own flag is the one that gates
                // activity_guess above.
                activityWordChosen.value = true
            }

            "activity_draw_partial" -> {
                if (phase.value != GamePhase.ACTIVITY_PLAYING || activityIsDrawer.value) return
                val rawPoints = payload["points"] as? List<*> ?: return
                // Points arrive as a flat list of numbers and non-numbers are dropped. Width 10
                // and the default color apply when those fields are missing or not numeric.
                val pts = rawPoints.filterIsInstance<Number>().map { it.toFloat() }
                val color = (payload["color"] as? Number)?.toLong() ?: 0xFF000000L
                val width = (payload["width"] as? Number)?.toFloat() ?: 10f
                // A partial stroke replaces the in-progress stroke instead of being appended.
                activityPartnerCurrent.value = DrawStroke(pts, color, width)
            }

            "activity_draw_stroke" -> {
                if (phase.value != GamePhase.ACTIVITY_PLAYING || activityIsDrawer.value) return
                val rawPoints = payload["points"] as? List<*> ?: return
                val pts = rawPoints.filterIsInstance<Number>().map { it.toFloat() }
                val color = (payload["color"] as? Number)?.toLong() ?: 0xFF000000L
                val width = (payload["width"] as? Number)?.toFloat() ?: 10f
                // A finished stroke is appended to the list, and the in-progress stroke is
                // cleared.
                activityPartnerStrokes.value = activityPartnerStrokes.value + DrawStroke(pts, color, width)
                activityPartnerCurrent.value = null
            }

            "activity_draw_clear" -> {
                // There is no drawer check here, so a clear also applies on the drawer's side.
                if (phase.value != GamePhase.ACTIVITY_PLAYING) return
                activityPartnerStrokes.value = emptyList()
                activityPartnerCurrent.value = null
            }

            "activity_end" -> {
                if (phase.value != GamePhase.ACTIVITY_PLAYING) return
                // Both players get results screen
                viewModel.saveGameSession(1, activityCoins.intValue, 120 - activityTimer.intValue, "lose", "activity", partnerId.value, partnerName.value)
                phase.value = GamePhase.ACTIVITY_RESULTS
            }
        }
    }
}
