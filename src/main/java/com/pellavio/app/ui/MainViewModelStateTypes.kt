package com.pellavio.app.ui

/**
 * Vorschau eines Links in der Eingabezeile oder beim Teilen. [embedType] ist "youtube",
 * "tiktok" oder "instagram", wenn der Link eingebettet abgespielt werden kann; [embedVideoId]
 * ist dann die Einbettungs-URL.
 */
data class LinkPreviewData(
    val url: String,
    val title: String,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val domain: String? = null,
    val embedType: String? = null,
    val embedVideoId: String? = null,
    val previewImageUrl: String? = null,
)

/**
 * Stand des Schlüssel-Backups: [timestamp] in Millisekunden, gültig nur wenn [dateKnown];
 * [automatic] ist true für Backups, die die App selbst angestoßen hat.
 */
data class KeyBackupInfo(
    val timestamp: Long,
    val automatic: Boolean,
    val dateKnown: Boolean,
)

/** Eine neuere App-Version: Version, Download-URL der APK und Änderungen. */
data class UpdateInfo(
    val version: String,
    val url: String?,
    val changelog: String?,
)
