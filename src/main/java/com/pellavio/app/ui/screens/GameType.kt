/*
 * Enumerates six game kinds, each as one constant of this enum.
 */
package com.pellavio.app.ui.screens

enum class GameType { JUMP_AND_RUN, ACTIVITY, TIC_TAC_TOE, TILT_N_DROP, JUMP_OR_DIE, PINBALL }
