package com.pellavio.app.ui

import android.net.Uri

/**
 * Inhalt, den eine andere App über ACTION_SEND / ACTION_SEND_MULTIPLE geteilt hat und der auf die
 * Wahl der Empfänger in `share_target` wartet.
 *
 * @param uris geteilte Dateien, leer bei reinem Text
 * @param mimeType MIME-Typ laut Intent, bei mehreren Dateien oft nur ein Sammeltyp
 * @param text geteilter Text
 */
data class PendingShare(
    val uris: List<Uri>,
    val mimeType: String?,
    val text: String?,
) {
    /** Ein Text, der mit Dateien kommt, ist ihre Beschreibung; reiner Text hat keine. */
    val caption: String?
        get() = if (uris.isNotEmpty()) text else null
}
