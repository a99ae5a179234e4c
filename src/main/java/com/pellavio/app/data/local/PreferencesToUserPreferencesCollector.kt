/*
 * Converts each Preferences snapshot into a full UserPreferences value and forwards it to the
 * wrapped collector, one object per snapshot. Every field reads its own key and substitutes a
 * fixed default when the key is absent, so an empty store yields a complete default object. The
 * password is the exception: it is fetched from the encrypted credential store on every emit
 * rather than read from the snapshot. Enum fields are parsed from stored names, with a fallback
 * for values that cannot be parsed.
 */
package com.pellavio.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Builds [UserPreferences] from a [Preferences] snapshot, using defaults for unset keys. */
class PreferencesToUserPreferencesCollector(
    private val collector: FlowCollector<UserPreferences>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    /**
     * Runs once per upstream snapshot. The whole object is rebuilt each time, so a change to any
     * single key produces a new UserPreferences with every other field re-read from that same
     * snapshot.
     */
    override suspend fun emit(value: Preferences) {
        // Defaults are literal per field, except for the second-set colours. bubbleColor2,
        // bubbleColorPartner2 and focusBorderColor2 first fall back to their base key, then to the
        // same literal as the base. For example, if only BUBBLE_COLOR is stored, bubbleColor2
        // equals that stored value. notificationChannelSoundUri has no default and stays null when
        // unset. The password getter runs on the emitting coroutine, so any exception it throws
        // propagates out through collect.
        collector.emit(UserPreferences(
            fakeNumber = value[repository.FAKE_NUMBER] ?: "",
            password = repository.encryptedCredentialStore.getPassword(),
            rememberMe = value[repository.REMEMBER_ME] ?: false,
            biometricEnabled = value[repository.BIOMETRIC_ENABLED] ?: false,
            themeMode = try {
                // Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name
                // that matches no constant. An unset key resolves to the literal "SYSTEM" first,
                // so the try only catches stored names that fail to parse.
                ThemeMode.valueOf(value[repository.THEME_MODE] ?: "SYSTEM")
            } catch (_: Exception) {
                // A stored theme name that cannot be parsed, such as one written in a different
                // case, lands here instead of failing the whole emission.
                ThemeMode.SYSTEM
            },
            primaryColor = value[repository.PRIMARY_COLOR] ?: 0xFFA8A800.toInt(),
            accentColor = value[repository.ACCENT_COLOR] ?: 0xFF1A1A1A.toInt(),
            bubbleColor = value[repository.BUBBLE_COLOR] ?: 0xFFC0DCF0.toInt(),
            bubbleColorPartner = value[repository.BUBBLE_COLOR_PARTNER] ?: 0xFFFFFFFF.toInt(),
            notificationsEnabled = value[repository.NOTIFICATIONS_ENABLED] ?: true,
            language = value[repository.LANGUAGE] ?: "de",
            vibrationEnabled = value[repository.VIBRATION_ENABLED] ?: true,
            soundEnabled = value[repository.SOUND_ENABLED] ?: true,
            fontSize = value[repository.FONT_SIZE] ?: 1.0f,
            autoDownload = value[repository.AUTO_DOWNLOAD] ?: false,
            showOnlineStatus = value[repository.SHOW_ONLINE] ?: true,
            readReceiptsEnabled = value[repository.READ_RECEIPTS] ?: true,
            statusVisible = value[repository.STATUS_VISIBLE] ?: true,
            syncTime = value[repository.SYNC_TIME] ?: 0L,
            firstStart = value[repository.FIRST_START] ?: true,
            e2eeActive = value[repository.E2EE_ACTIVE] ?: true,
            datingRadius = value[repository.DATING_RADIUS] ?: 50f,
            nearbyGenderFilter = value[repository.NEARBY_GENDER_FILTER] ?: "ALL",
            nearbyAgeMin = value[repository.NEARBY_AGE_MIN] ?: 18,
            nearbyAgeMax = value[repository.NEARBY_AGE_MAX] ?: 99,
            nearbyFriendshipOnly = value[repository.NEARBY_FRIENDSHIP_ONLY] ?: false,
            readReceiptAfterReply = value[repository.READ_RECEIPT_AFTER_REPLY] ?: false,
            chatSoundReceive = value[repository.CHAT_SOUND_RECEIVE] ?: true,
            chatSoundSend = value[repository.CHAT_SOUND_SEND] ?: true,
            barColor = value[repository.BAR_COLOR] ?: 0,
            backgroundColor = value[repository.BACKGROUND_COLOR] ?: 0,
            autoLogin = value[repository.AUTO_LOGIN] ?: false,
            notificationSound = value[repository.NOTIFICATION_SOUND] ?: "default",
            appTheme = try {
                // Uses the same parse-with-fallback as theme mode: an unset key reads as
                // "MATERIAL", and a stored name that cannot be parsed is caught below.
                AppTheme.valueOf(value[repository.APP_THEME] ?: "MATERIAL")
            } catch (_: Exception) {
                // Falls back instead of rethrowing, so one bad stored value cannot stop the flow
                // from emitting preferences.
                AppTheme.MATERIAL
            },
            bubbleColor2 = value[repository.BUBBLE_COLOR_2] ?: value[repository.BUBBLE_COLOR] ?: 0xFFC0DCF0.toInt(),
            bubbleColorPartner2 = value[repository.BUBBLE_COLOR_PARTNER_2] ?: value[repository.BUBBLE_COLOR_PARTNER] ?: 0xFFFFFFFF.toInt(),
            focusBorderColor = value[repository.FOCUS_BORDER_COLOR] ?: 0xFFC0DCF0.toInt(),
            focusBorderColor2 = value[repository.FOCUS_BORDER_COLOR_2] ?: value[repository.FOCUS_BORDER_COLOR] ?: 0xFFC0DCF0.toInt(),
            avatarSize = value[repository.AVATAR_SIZE] ?: 1.0f,
            torMode = value[repository.TOR_MODE] ?: "OFF",
            onionAddress = value[repository.ONION_ADDRESS] ?: "",
            homeServerUrl = value[repository.HOME_SERVER_URL] ?: "",
            autoBackupUrl = value[repository.AUTO_BACKUP_URL] ?: "",
            lastBackupUrlFetchMs = value[repository.LAST_BACKUP_URL_FETCH] ?: 0L,
            decentralizedMode = value[repository.DECENTRALIZED_MODE] ?: false,
            appLockBiometric   = value[repository.APP_LOCK_BIOMETRIC] ?: false,
            hiddenNavItems     = value[repository.HIDDEN_NAV_ITEMS] ?: emptySet(),
            chatBackgroundUri     = value[repository.CHAT_BACKGROUND_URI] ?: "",
            enterToSend           = value[repository.ENTER_TO_SEND] ?: false,
            screenshotNotices     = value[repository.SCREENSHOT_NOTICES] ?: true,
            p2pInternetEnabled      = value[repository.P2P_INTERNET_ENABLED] ?: false,
            p2pDisabledContacts     = value[repository.P2P_DISABLED_CONTACTS] ?: emptySet(),
            contactsAppIntegration  = value[repository.CONTACTS_APP_INTEGRATION] ?: false,
            audioQuality             = value[repository.AUDIO_QUALITY] ?: "AUTO",
            audioOutputChannel       = value[repository.AUDIO_OUTPUT_CHANNEL] ?: "SYSTEM",
            bluetoothHeadsetEnabled = value[repository.BLUETOOTH_HEADSET_ENABLED] ?: true,
            chatBackupEnabled       = value[repository.CHAT_BACKUP] ?: false,
            mediaEncryptionEnabled  = value[repository.MEDIA_ENCRYPTION] ?: false,
            vibrationPattern        = value[repository.VIBRATION_PATTERN] ?: "normal",
            notificationChannelSoundUri = value[repository.NOTIFICATION_CHANNEL_SOUND_URI],
        ))
    }
}
