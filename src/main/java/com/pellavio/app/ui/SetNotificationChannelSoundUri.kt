package com.pellavio.app.ui

import android.net.Uri
import com.pellavio.app.importSoundForChannel

/**
 * Setzt den Benachrichtigungssound. Eine gewählte Datei wird zuerst über
 * importSoundForChannel übernommen; der daraus entstehende URI wird gespeichert.
 * Danach die Kanäle neu anlegen, damit der neue Sound direkt wirkt.
 */
suspend fun MainViewModel.setNotificationChannelSoundUri(uri: Uri?) {
        // A null uri skips the import and stores null, which clears any custom sound before the
        // channels are rebuilt.
        val stored: Uri? = uri?.let { notificationHelper.importSoundForChannel(it) }
        prefsRepository.setNotificationChannelSoundUri(stored?.toString())
        notificationHelper.recreateMessageChannelsWithCurrentSound()
    }
