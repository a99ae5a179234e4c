package com.pellavio.app.ui.screens

/**
 * Vollbild-Effekte ("Lumis"), die man in einen Chat oder als Admin an alle schicken kann. Der Name
 * geht als `lumis_type` über Server und WebSocket; [NONE] heißt: kein Effekt läuft.
 */
enum class LumisType {
    NONE,
    LOVE,
    SNOW,
    KISS,
    RAIN,
    SUMMER,
    CHRISTMAS,
    STRANGER_THINGS,
    LAST_OF_US,
    MARIO,
    HALLOWEEN,
    FIREWORKS,
}
