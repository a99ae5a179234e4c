package com.pellavio.app.push

/**
 * Abstraktion für den Push-Dienst, der das Aufwecken der App übernimmt
 * (siehe [com.pellavio.app.push.IrisPushProvider]).
 */
interface PushProvider {
    /**
     * Registriert ein für die Push-Zustellung geeignetes Token. Darf mehrfach
     * aufgerufen werden.
     */
    fun registerToken()
}
