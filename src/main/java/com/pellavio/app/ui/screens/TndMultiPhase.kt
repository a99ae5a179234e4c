package com.pellavio.app.ui.screens

// ── Phase state ───────────────────────────────────────────────────────────────

enum class TndMultiPhase { WAITING, COUNTDOWN, PLAYING, PARTNER_DECLINED, GAME_OVER }
