/*
 * Keeps each profile's settings and a few device-wide values in DataStore preference files, and
 * the remembered password in a separate encrypted store. Reads are exposed as flows built on each
 * store's data stream, with a catch handler in front. Writes go through edit transactions, most of
 * them through the single-key helper on the profile store. The package-level profileDataStore
 * keeps one shared DataStore per file, so every repository instance that asks for the same slot
 * gets the same object. The profile store must be initialised before any flow is built from it.
 */
package com.pellavio.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Settings storage. Each profile slot has its own DataStore ("securechat_prefs_<slot>"), chosen
 * once from the active profile when the repository is created. Device-wide values (the last login
 * credentials, the mixed contact list and account monitoring switches) live in [globalDataStore].
 * The remembered password is kept in [encryptedCredentialStore], not in a DataStore.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    val encryptedCredentialStore: EncryptedCredentialStore,
) {
    /**
     * The active slot is read only here, so a later profile switch does not change the file this
     * instance uses. This property must stay declared above the flows, because their initialisers
     * read it and Kotlin initialises properties in declaration order.
     */
    private val dataStore: DataStore<Preferences> =
        profileDataStore(context, ProfileManager.getActiveProfile(context))

    /**
     * The strings are the names under which the values are stored. Renaming one leaves the old
     * value stored under the old name and makes the setting read as unset.
     */
    val FAKE_NUMBER = stringPreferencesKey("fake_number")
    val REMEMBER_ME = booleanPreferencesKey("remember_me")
    val BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
    val THEME_MODE = stringPreferencesKey("theme_mode")
    val PRIMARY_COLOR = intPreferencesKey("primary_color")
    val ACCENT_COLOR = intPreferencesKey("accent_color")
    val BUBBLE_COLOR = intPreferencesKey("bubble_color")
    val BUBBLE_COLOR_PARTNER = intPreferencesKey("bubble_color_partner")
    val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
    val LANGUAGE = stringPreferencesKey("language")
    val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
    val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
    val FONT_SIZE = floatPreferencesKey("font_size")
    val AUTO_DOWNLOAD = booleanPreferencesKey("auto_download")
    val SHOW_ONLINE = booleanPreferencesKey("show_online")
    val READ_RECEIPTS = booleanPreferencesKey("read_receipts")
    val STATUS_VISIBLE = booleanPreferencesKey("status_visible")
    val SYNC_TIME = longPreferencesKey("sync_time")
    val FIRST_START = booleanPreferencesKey("first_start")
    val E2EE_ACTIVE = booleanPreferencesKey("e2ee_active")
    val DATING_RADIUS = floatPreferencesKey("dating_radius")
    val NEARBY_GENDER_FILTER = stringPreferencesKey("nearby_gender_filter")
    val NEARBY_AGE_MIN = intPreferencesKey("nearby_age_min")
    val NEARBY_AGE_MAX = intPreferencesKey("nearby_age_max")
    val NEARBY_FRIENDSHIP_ONLY = booleanPreferencesKey("nearby_friendship_only")
    val NEARBY_QUESTIONS_SENT = intPreferencesKey("nearby_questions_sent")
    val READ_RECEIPT_AFTER_REPLY = booleanPreferencesKey("read_receipt_after_reply")
    val CHAT_SOUND_RECEIVE = booleanPreferencesKey("chat_sound_receive")
    val CHAT_SOUND_SEND = booleanPreferencesKey("chat_sound_send")
    val BAR_COLOR = intPreferencesKey("bar_color")
    val BACKGROUND_COLOR = intPreferencesKey("background_color")
    val AUTO_LOGIN = booleanPreferencesKey("auto_login")
    val NOTIFICATION_SOUND = stringPreferencesKey("notification_sound")
    val APP_THEME = stringPreferencesKey("app_theme")
    val BUBBLE_COLOR_2 = intPreferencesKey("bubble_color_2")
    val BUBBLE_COLOR_PARTNER_2 = intPreferencesKey("bubble_color_partner_2")
    val FOCUS_BORDER_COLOR = intPreferencesKey("focus_border_color")
    val FOCUS_BORDER_COLOR_2 = intPreferencesKey("focus_border_color_2")
    val AVATAR_SIZE = floatPreferencesKey("avatar_size")
    val TOR_MODE = stringPreferencesKey("tor_mode")
    val ONION_ADDRESS = stringPreferencesKey("onion_address")
    val HOME_SERVER_URL = stringPreferencesKey("home_server_url")
    val AUTO_BACKUP_URL = stringPreferencesKey("auto_backup_url")
    val LAST_BACKUP_URL_FETCH = longPreferencesKey("last_backup_url_fetch")
    val DECENTRALIZED_MODE = booleanPreferencesKey("decentralized_mode")
    val APP_LOCK_BIOMETRIC = booleanPreferencesKey("app_lock_biometric")
    val HIDDEN_NAV_ITEMS = stringSetPreferencesKey("hidden_nav_items")
    val CHAT_BACKGROUND_URI = stringPreferencesKey("chat_background_uri")
    val ENTER_TO_SEND = booleanPreferencesKey("enter_to_send")
    val SCREENSHOT_NOTICES = booleanPreferencesKey("screenshot_notices")
    val P2P_INTERNET_ENABLED = booleanPreferencesKey("p2p_internet_enabled")
    val P2P_DISABLED_CONTACTS = stringSetPreferencesKey("p2p_disabled_contacts")
    val CONTACTS_APP_INTEGRATION = booleanPreferencesKey("contacts_app_integration")
    val AUDIO_QUALITY = stringPreferencesKey("audio_quality")
    val AUDIO_OUTPUT_CHANNEL = stringPreferencesKey("audio_output_channel")
    val BLUETOOTH_HEADSET_ENABLED = booleanPreferencesKey("bluetooth_headset_enabled")
    val CHAT_BACKUP = booleanPreferencesKey("chat_backup")
    val MEDIA_ENCRYPTION = booleanPreferencesKey("media_encryption")
    val VIBRATION_PATTERN = stringPreferencesKey("vibration_pattern")
    val NOTIFICATION_CHANNEL_SOUND_URI = stringPreferencesKey("notification_channel_sound_uri")
    val COMPLETED_ONBOARDING_STEPS = stringSetPreferencesKey("completed_onboarding_steps")
    val MIXED_CONTACT_LIST = booleanPreferencesKey("mixed_contact_list")
    val MONITOR_ALL_ACCOUNTS = booleanPreferencesKey("monitor_all_accounts")

    /**
     * Settings of the active profile, one value per stored snapshot. A DataStore file that cannot
     * be read yields the defaults; other errors reach the collector.
     */
    val userPreferencesFlow: Flow<UserPreferences> = PreferencesToUserPreferencesFlow(
        dataStore.data.catch { UserPreferencesErrorHandler()(this, it) }, this
    )
        /**
         * The JVM getter is renamed because its default name, getUserPreferencesFlow, would clash
         * with the explicit function of that name below.
         */
        @JvmName("userPreferencesFlow") get

    /** Last login of this device: (number, remembered password, remember me). */
    val credentialsFlow: Flow<Triple<String, String, Boolean>> = PreferencesToTripleFlow(
        context.globalDataStore.data.catch { credentialsFlowCatch(this, it) }, this
    )

    /** Ids of the onboarding steps this profile has finished. */
    val completedOnboardingStepsFlow: Flow<Set<String>> = CompletedOnboardingStepsFlow(
        dataStore.data.catch { completedOnboardingStepsFlowCatch(this, it) }, this
    )

    /**
     * This flow reads the device-wide store, so every profile sees the same value.
     */
    private val mixedContactListFlow: Flow<Boolean> = MixedContactListFlow(
        context.globalDataStore.data.catch { mixedContactListFlowCatch(this, it) }, this
    )

    /**
     * This flow also reads the device-wide store, so the switch is shared by all profiles.
     */
    private val monitorAllAccountsFlow: Flow<Boolean> = MonitorAllAccountsFlow(
        context.globalDataStore.data.catch { monitorAllAccountsFlowCatch(this, it) }, this
    )

    /** The same flow as [userPreferencesFlow]. */
    fun getUserPreferencesFlow(): Flow<UserPreferences> = userPreferencesFlow

    /**
     * This is the public accessor for the private device-wide flow.
     */
    fun getMixedContactListFlow(): Flow<Boolean> = mixedContactListFlow

    fun getMonitorAllAccountsFlow(): Flow<Boolean> = monitorAllAccountsFlow

    /**
     * Stores the login number and "remember me" device-wide, and for the active profile when
     * [updateProfile] is set (false while the login belongs to another slot than the active one).
     * The password is kept only with "remember me"; without it a stored password is removed.
     */
    suspend fun updateCredentials(num: String, password: String, remember: Boolean, updateProfile: Boolean = true) {
        // The password is stored before the DataStore edits. If an edit then fails, the password
        // store is already changed. Without "remember me" an empty string is saved over any
        // earlier password.
        encryptedCredentialStore.savePassword(if (remember) password else "")
        // The device-wide store is always updated, whatever the value of updateProfile.
        context.globalDataStore.edit(CredentialsPreferencesUpdate(this, num, remember))
        // The profile store gets the same update, so the active profile's copy matches the
        // device-wide one.
        if (updateProfile) dataStore.edit(CredentialsPreferencesUpdate(this, num, remember))
    }

    /**
     * Each call is a separate edit transaction, so setting several keys through several calls is
     * not atomic.
     */
    private suspend fun <T> write(key: Preferences.Key<T>, value: T) {
        // This edit always targets the active profile's store, never the device-wide one.
        dataStore.edit { it[key] = value }
    }

    suspend fun setAutoLoginEnabled(enabled: Boolean) = write(AUTO_LOGIN, enabled)
    suspend fun setBiometricEnabled(enabled: Boolean) = write(BIOMETRIC_ENABLED, enabled)
    suspend fun updateThemeMode(mode: ThemeMode) = write(THEME_MODE, mode.name)
    suspend fun updateAppTheme(theme: AppTheme) = write(APP_THEME, theme.name)
    suspend fun updatePrimaryColor(color: Int) = write(PRIMARY_COLOR, color)
    suspend fun updateAccentColor(color: Int) = write(ACCENT_COLOR, color)
    suspend fun updateBubbleColor(color: Int) = write(BUBBLE_COLOR, color)
    suspend fun updateBubbleColorPartner(color: Int) = write(BUBBLE_COLOR_PARTNER, color)
    suspend fun updateBubbleColor2(color: Int) = write(BUBBLE_COLOR_2, color)
    suspend fun updateBubbleColorPartner2(color: Int) = write(BUBBLE_COLOR_PARTNER_2, color)
    suspend fun updateBarColor(color: Int) = write(BAR_COLOR, color)
    suspend fun updateBackgroundColor(color: Int) = write(BACKGROUND_COLOR, color)
    suspend fun updateFocusBorderColor(color: Int) = write(FOCUS_BORDER_COLOR, color)
    suspend fun updateFocusBorderColor2(color: Int) = write(FOCUS_BORDER_COLOR_2, color)

    /** A null uri removes the chat background. */
    suspend fun updateChatBackgroundUri(uri: String?) {
        // Null removes the key instead of storing a value, so readers see it as absent.
        dataStore.edit { if (uri != null) it[CHAT_BACKGROUND_URI] = uri else it.remove(CHAT_BACKGROUND_URI) }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) = write(NOTIFICATIONS_ENABLED, enabled)
    suspend fun setVibrationEnabled(enabled: Boolean) = write(VIBRATION_ENABLED, enabled)
    suspend fun setSoundEnabled(enabled: Boolean) = write(SOUND_ENABLED, enabled)
    suspend fun setFontSize(multiplier: Float) = write(FONT_SIZE, multiplier)
    suspend fun setShowOnlineStatus(enabled: Boolean) = write(SHOW_ONLINE, enabled)
    suspend fun setReadReceipts(enabled: Boolean) = write(READ_RECEIPTS, enabled)
    suspend fun setStatusVisible(visible: Boolean) = write(STATUS_VISIBLE, visible)
    suspend fun setDatingRadius(km: Float) = write(DATING_RADIUS, km)
    suspend fun setNearbyGenderFilter(filter: String) = write(NEARBY_GENDER_FILTER, filter)
    suspend fun setNearbyAgeMin(age: Int) = write(NEARBY_AGE_MIN, age)
    suspend fun setNearbyAgeMax(age: Int) = write(NEARBY_AGE_MAX, age)
    suspend fun setNearbyFriendshipOnly(enabled: Boolean) = write(NEARBY_FRIENDSHIP_ONLY, enabled)
    suspend fun setReadReceiptAfterReply(enabled: Boolean) = write(READ_RECEIPT_AFTER_REPLY, enabled)
    suspend fun setChatSoundReceive(enabled: Boolean) = write(CHAT_SOUND_RECEIVE, enabled)
    suspend fun setChatSoundSend(enabled: Boolean) = write(CHAT_SOUND_SEND, enabled)
    suspend fun setNotificationSound(sound: String) = write(NOTIFICATION_SOUND, sound)
    suspend fun setAvatarSizeMultiplier(multiplier: Float) = write(AVATAR_SIZE, multiplier)

    /** [mode] is the name of a TorMode constant. */
    suspend fun setTorMode(mode: String) = write(TOR_MODE, mode)
    suspend fun setOnionAddress(address: String) = write(ONION_ADDRESS, address)
    suspend fun setHomeServerUrl(url: String) = write(HOME_SERVER_URL, url)
    suspend fun setAutoBackupUrl(url: String) = write(AUTO_BACKUP_URL, url)
    suspend fun setLastBackupUrlFetchMs(timeMs: Long) = write(LAST_BACKUP_URL_FETCH, timeMs)
    suspend fun setDecentralizedMode(enabled: Boolean) = write(DECENTRALIZED_MODE, enabled)
    suspend fun setAppLockBiometricEnabled(enabled: Boolean) = write(APP_LOCK_BIOMETRIC, enabled)
    /**
     * This replaces the stored set as a whole rather than merging it with the old one.
     */
    suspend fun setHiddenNavItems(items: Set<String>) = write(HIDDEN_NAV_ITEMS, items)
    suspend fun setEnterToSend(enabled: Boolean) = write(ENTER_TO_SEND, enabled)
    suspend fun setScreenshotNoticesEnabled(enabled: Boolean) = write(SCREENSHOT_NOTICES, enabled)
    suspend fun setP2pInternetEnabled(enabled: Boolean) = write(P2P_INTERNET_ENABLED, enabled)

    /** P2P is on for every contact unless switched off here; the off-list holds the user ids. */
    suspend fun setP2pContactEnabled(userId: String, enabled: Boolean) {
        // The read and the write happen inside one edit, which DataStore runs one at a time. Two
        // toggles made in quick succession therefore cannot overwrite each other.
        dataStore.edit {
            val disabled = it[P2P_DISABLED_CONTACTS] ?: emptySet()
            // Example: off-list {a}. Disabling "b" gives {a, b}, and enabling "a" gives {b}.
            // Enabling an id that is not in the list leaves the list unchanged, and an id can
            // never appear twice.
            it[P2P_DISABLED_CONTACTS] = if (enabled) disabled - userId else disabled + userId
        }
    }

    suspend fun setContactsAppIntegration(enabled: Boolean) = write(CONTACTS_APP_INTEGRATION, enabled)
    suspend fun setAudioQuality(quality: String) = write(AUDIO_QUALITY, quality)
    suspend fun setAudioOutputChannel(channel: String) = write(AUDIO_OUTPUT_CHANNEL, channel)
    suspend fun setBluetoothHeadsetEnabled(enabled: Boolean) = write(BLUETOOTH_HEADSET_ENABLED, enabled)
    suspend fun setChatBackupEnabled(enabled: Boolean) = write(CHAT_BACKUP, enabled)
    suspend fun setMediaEncryptionEnabled(enabled: Boolean) = write(MEDIA_ENCRYPTION, enabled)
    suspend fun setVibrationPattern(pattern: String) = write(VIBRATION_PATTERN, pattern)

    /** A null uri returns the message channels to the system sound. */
    suspend fun setNotificationChannelSoundUri(uri: String?) {
        // This calls the package-level function of the same name, passing the repository and the
        // mutable preferences so that function can set or remove the keys.
        dataStore.edit { com.pellavio.app.data.local.setNotificationChannelSoundUri(uri, this, it) }
    }

    suspend fun setMixedContactListEnabled(enabled: Boolean) {
        // This is written to the device-wide store, so it changes the setting for every profile.
        context.globalDataStore.edit { it[MIXED_CONTACT_LIST] = enabled }
    }

    suspend fun setMonitorAllAccountsEnabled(enabled: Boolean) {
        // This is also written to the device-wide store, so it is shared across profiles.
        context.globalDataStore.edit { it[MONITOR_ALL_ACCOUNTS] = enabled }
    }

    suspend fun markOnboardingStepComplete(stepId: String) {
        // Adding a step id that is already present leaves the set unchanged. A missing key counts
        // as an empty set.
        dataStore.edit { it[COMPLETED_ONBOARDING_STEPS] = (it[COMPLETED_ONBOARDING_STEPS] ?: emptySet()) + stepId }
    }

    suspend fun resetOnboarding() {
        // The key is removed rather than set to an empty set, so readers get whatever default they
        // apply to an absent key.
        dataStore.edit { it.remove(COMPLETED_ONBOARDING_STEPS) }
    }

    /** Counts one more anonymous nearby question sent and returns the new total. */
    suspend fun incrementNearbyQuestionsSent(): Int {
        // The edit lambda fills this local variable so the total can be returned once the edit
        // finishes.
        var count = 0
        dataStore.edit {
            // A missing key counts as 0. The first call stores and returns 1, and a stored value
            // of 4 becomes 5.
            count = (it[NEARBY_QUESTIONS_SENT] ?: 0) + 1
            it[NEARBY_QUESTIONS_SENT] = count
        }
        // This line is reached only after the edit has finished. If the edit throws, the exception
        // propagates and no count is returned.
        return count
    }

    /** Removes every setting of the active profile; device-wide values stay. */
    suspend fun clearAll() {
        // Only the profile's preference file is emptied. The device-wide store and the encrypted
        // password are left as they are.
        dataStore.edit { it.clearAll() }
    }
}

/**
 * This cache is shared across the whole process and is never emptied. It is accessed only while
 * holding its own lock.
 */
private val profileDataStores = HashMap<String, DataStore<Preferences>>()

/**
 * The settings DataStore of a profile slot. DataStore allows one instance per file and process,
 * so instances are kept by file path.
 */
internal fun profileDataStore(context: Context, slot: String): DataStore<Preferences> {
    // An empty slot maps to "default". Slot "" uses the file securechat_prefs_default and slot "2"
    // uses securechat_prefs_2, so the slots "" and "default" share one file.
    val file = context.applicationContext.preferencesDataStoreFile("securechat_prefs_" + slot.ifEmpty { "default" })
    // The lookup and the creation happen under the lock, so two threads asking for the same slot
    // cannot create two DataStores for one file.
    return synchronized(profileDataStores) {
        // The map key is the file's absolute path, and produceFile returns the file computed
        // above.
        profileDataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
    }
}
