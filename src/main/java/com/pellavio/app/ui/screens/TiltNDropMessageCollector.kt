/*
 * Collects WebSocket messages and writes their effects into Compose state holders that the screen
 * passes in and reads. Outside solo mode, only the partner's messages are handled. The message
 * type then picks which state changes. Phase checks stop start, ball, decline and end messages
 * from acting in the wrong phase. Only the guest (non-host) applies start and ball messages, so
 * ball physics flows one way, from host to guest.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.WebSocketMessage
import kotlinx.coroutines.flow.FlowCollector

class TiltNDropMessageCollector(
    private val soloMode: Boolean,
    private val partnerId: String,
    private val isHost: Boolean,
    private val partnerName: String,
    private val partnerConnected: MutableState<Boolean>,
    private val partnerReady: MutableState<Boolean>,
    private val multiPhase: MutableState<TndMultiPhase>,
    private val currentLayout: MutableIntState,
    private val partnerFinalScore: MutableIntState,
    private val partnerTiltAngle: MutableFloatState,
    private val physics: MutableState<TndPhysics>,
    private val declineMessage: MutableState<String>,
    private val endReason: MutableState<TndEndReason>
) : FlowCollector<WebSocketMessage> {
    override suspend fun emit(msg: WebSocketMessage) {
        // In solo mode every sender passes. Otherwise a message whose senderId differs from
        // partnerId is dropped before the type switch.
        if (!soloMode && msg.senderId != partnerId) return

        when (msg.type) {
            "tnd_player_ready" -> {
                partnerConnected.value = true
                partnerReady.value = true
            }

            "tnd_start_game" -> {
                // Host startet uns → Countdown
                if (!isHost && multiPhase.value == TndMultiPhase.WAITING) {
                    val data = msg.payload as? Map<String, Any?>
                    // A missing or non-numeric "layout" falls back to layout 0. A value of 2.0
                    // becomes layout 2.
                    val layout = (data?.get("layout") as? Double)?.toInt() ?: 0
                    currentLayout.intValue = layout
                    multiPhase.value = TndMultiPhase.COUNTDOWN
                }
            }

            "tnd_player_practicing" -> partnerConnected.value = true
            "tnd_angle" -> {
                val data = msg.payload as? Map<String, Any?>
                // A missing angle resets the partner tilt to 0f rather than keeping the previous
                // value.
                partnerTiltAngle.floatValue = (data?.get("angle") as? Double)?.toFloat() ?: 0f
            }

            "tnd_final_score" -> {
                val data = msg.payload as? Map<String, Any?>
                // A missing score sets the partner's final score to 0.
                partnerFinalScore.intValue = (data?.get("score") as? Double)?.toInt() ?: 0
            }

            "tnd_ball" -> {
                // Nur Gast empfängt Ball-State vom Host
                if (isHost || multiPhase.value != TndMultiPhase.PLAYING) return@emit
                // A missing payload or position returns early, so physics keeps its last state.
                // The remaining keys have defaults: velocities use 0f, while "gcx", "gdr" and "sc"
                // keep the current physics values.
                val data = msg.payload as? Map<String, Any?> ?: return@emit
                val bx = (data["bx"] as? Double)?.toFloat() ?: return@emit
                val by = (data["by"] as? Double)?.toFloat() ?: return@emit
                val bvx = (data["bvx"] as? Double)?.toFloat() ?: 0f
                val bvy = (data["bvy"] as? Double)?.toFloat() ?: 0f
                val gcx = (data["gcx"] as? Double)?.toFloat() ?: physics.value.glassCx
                val gdr = data["gdr"] as? Boolean ?: physics.value.glassDirRight
                val bs = (data["bs"] as? Double)?.toInt() ?: 0
                val sc = (data["sc"] as? Double)?.toInt() ?: physics.value.score
                // Only a literal true sets justBounced. A missing or non-boolean value gives
                // false.
                val jb = (data["jb"] as? Boolean) == true
                // The "bs" number indexes TndBallState.entries: 1 gives SCORED, and an
                // out-of-range value such as 5 falls back to PLAYING. Every applied update also
                // sets initialized to true.
                physics.value = physics.value.copy(
                    bx = bx, by = by,
                    bvx = bvx, bvy = bvy,
                    glassCx = gcx, glassDirRight = gdr,
                    ballState = TndBallState.entries.getOrElse(bs) { TndBallState.PLAYING },
                    initialized = true,
                    score = sc, justBounced = jb
                )
            }

            "game_decline", "game_cancel" -> {
                // A decline or cancel counts only while waiting or in the countdown. Once play has
                // started or ended, it is ignored.
                if (multiPhase.value != TndMultiPhase.WAITING && multiPhase.value != TndMultiPhase.COUNTDOWN) return
                declineMessage.value = "$partnerName hat die Einladung abgelehnt."
                multiPhase.value = TndMultiPhase.PARTNER_DECLINED
            }

            "game_end" -> {
                // A partner's game_end only ends a running game, and records PARTNER_LEFT as the
                // reason. In any other phase, nothing changes.
                if (multiPhase.value == TndMultiPhase.PLAYING) {
                    endReason.value = TndEndReason.PARTNER_LEFT
                    multiPhase.value = TndMultiPhase.GAME_OVER
                }
            }
        }
    }
}
