package com.pellavio.app.ui.screens

// ── Data classes ──────────────────────────────────────────────────────────────

data class LoveOrNotPerson(
    val id: String,
    val name: String,
    val color: String,
    val messageCount: Int,
    val firstCount: Int
)
