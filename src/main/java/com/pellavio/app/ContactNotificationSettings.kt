/*
 * Per-contact alert overrides and a mute deadline, with flags for whether any message or call
 * override is set.
 */
package com.pellavio.app

data class ContactNotificationSettings(
    val muteUntil: Long = 0L,
    val soundUri: String? = null,
    val vibration: String? = null,
    val callRingtoneUri: String? = null,
    val callVibration: String? = null,
    val statusMuted: Boolean = false
) {
    val hasCustomMessageChannel: Boolean
        get() = soundUri != null || vibration != null

    val hasCustomCall: Boolean
        get() = callRingtoneUri != null || callVibration != null

    /**
     * Muted only while muteUntil exceeds now, so the default 0 never mutes and MUTE_FOREVER never
     * expires.
     */
    fun isMuted(now: Long = System.currentTimeMillis()): Boolean = muteUntil > now

    companion object {
        const val MUTE_FOREVER = Long.MAX_VALUE
        const val SOUND_NONE = "none"
    }
}
