package com.pellavio.app.ui

/**
 * Schritte der Einführung in der Kontaktliste, in ihrer Reihenfolge: zuerst der Button zum
 * Hinzufügen von Kontakten, dann der Weg zu den Privatsphäre-Einstellungen (Drei-Punkte-Menü,
 * dann der Konto-Eintrag). Erledigte Schritte stehen mit ihrer [id] in den Einstellungen.
 */
enum class OnboardingStep(val id: String) {
    ADD_CONTACT_FAB("add_contact_fab"),
    PRIVACY_THREE_DOTS("privacy_three_dots"),
    PRIVACY_ACCOUNT_ITEM("privacy_account_item"),

    /** Alle Schritte erledigt; es wird kein Hinweis mehr gezeigt. */
    DONE("done");

    companion object {
        /** Der erste noch nicht erledigte Schritt, sonst [DONE]. */
        fun nextStep(completedIds: Set<String>): OnboardingStep =
            entries.firstOrNull { it != DONE && it.id !in completedIds } ?: DONE
    }
}
