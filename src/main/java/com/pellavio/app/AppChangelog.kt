/*
 * Holds the app's release notes as a fixed list and derives the newest entry and its one-line
 * summary from that list. Because entries is ordered newest first, latestEntry only takes the
 * first element and does no version comparison. latestShort reads that entry's shortSummary. It
 * falls back to a generic notice when the chain yields null, for example when the list is empty.
 * Both getters are evaluated on every access, but they read the same list, so repeated calls
 * return the same result.
 */
package com.pellavio.app

/**
 * The object has no mutable state, and entries is built once when the object is first used. A new
 * version must be inserted at the front of the list by hand. Nothing sorts the list by version
 * string, so an entry appended at the end would never become latestEntry. For example, adding
 * "10.4.241" after "10.4.237" would leave latestShort still showing the 10.4.240 summary.
 */
object AppChangelog {

    /** Liste aller Changelog-Einträge, neueste zuerst. */
    val entries: List<ChangelogEntry> = listOf(
        ChangelogEntry(
            version = "10.4.240",
            title = "Adventsvideo, Kontakt-Medien und Ton-Fehler behoben",
            items = listOf(
                "Neu: An den vier Adventssonntagen wird beim ersten Öffnen von Lethe ein Adventsvideo in Großansicht mit Ton gezeigt",
                "Fehler behoben: In den Kontakt-Details wurden Fotos und Videos nicht mehr als Vorschau angezeigt, sondern als generische Dateien",
                "Fehler behoben: Beim Öffnen eines Chats wurde fälschlich der Benachrichtigungston abgespielt, auch ohne neue Nachricht"
            ),
            shortSummary = "Adventsvideo an den Adventssonntagen, Kontakt-Medien-Vorschau und Ton-Fehler behoben"
        ),
        ChangelogEntry(
            version = "10.4.239",
            title = "Webchat: Bilder und Dateien in Gruppen",
            items = listOf(
                "Fehler behoben: Im Webchat (web.chat.example) kamen Bilder, Dateien und Sprachnachrichten in Gruppen nicht mehr an, weil die Gruppe nicht mitgeschickt wurde"
            ),
            shortSummary = "Fehler behoben: Webchat-Uploads in Gruppen funktionieren wieder"
        ),
        ChangelogEntry(
            version = "10.4.238",
            title = "Sprachnachrichten in Android Auto ohne Überschneidung",
            items = listOf(
                "Android Auto liest bei Sprachnachrichten nur noch kurz den Absender vor, danach startet die Sprachnachricht",
                "Die Frage „Möchtest du antworten?“ kommt erst, nachdem die Sprachnachricht zu Ende gespielt wurde",
                "Unterbrechen Assistant oder Navigation die Wiedergabe, geht es danach eine Sekunde früher weiter"
            ),
            shortSummary = "Android Auto: Sprachnachricht läuft ohne Vorlesen dazwischen, Antworten erst danach"
        ),
        ChangelogEntry(
            version = "10.4.237",
            title = "Benachrichtigungen pro Kontakt, neue Kontakt-Details",
            items = listOf(
                "Neu: Benachrichtigungen pro Kontakt – eigener Ton, eigene Vibration, Stummschalten für 8 Stunden, 1 Woche oder immer, eigener Anruf-Klingelton und Status stummschalten",
                "Neue Kontakt-Details: zwei horizontal scrollbare Reihen mit den zuletzt geteilten Medien, darunter das Menü mit Benachrichtigungen und Blockieren",
                "Fehler behoben: Als „Priorität“ markierte Unterhaltungen spielten dauerhaft einen alten Ton ab – diese Kanäle werden jetzt automatisch erneuert (Priorität ggf. neu setzen)"
            ),
            shortSummary = "Neu: Benachrichtigungen pro Kontakt und überarbeitete Kontakt-Details"
        )
    )

    /** Neuester Eintrag oder null, wenn es keine Einträge gibt. */
    val latestEntry: ChangelogEntry?
        get() = entries.firstOrNull()

    /** Kurzbeschreibung der neuesten Aktualisierung, sonst ein allgemeiner Hinweis. */
    val latestShort: String
        get() = latestEntry?.shortSummary ?: "Neue Version verfügbar."
}
