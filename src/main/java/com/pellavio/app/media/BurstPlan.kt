package com.pellavio.app.media

/**
 * Plan einer Serienaufnahme aus [planBurst]: Anzahl der Bilder und, wenn gesetzt, die manuelle
 * Belichtung (Nanosekunden, ISO); null für beide heißt Automatik.
 */
data class BurstPlan(
    val frames: Int,
    val exposureNs: Long?,
    val iso: Int?,
)
