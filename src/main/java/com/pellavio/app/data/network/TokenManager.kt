package com.pellavio.app.data.network

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Holds the access token of the active session and, per profile slot, the token each saved
 * account last used, so the account switcher can change accounts without a password. Also keeps
 * the Iris push token together with the user it was issued for.
 *
 * Everything lives in the app-private preferences "secure_chat_token". Writes use commit(): a
 * profile switch kills the process right after activating a token.
 */
@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _sessionExpiredEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits once per [notifySessionExpired]; collectors log the user out. */
    val sessionExpiredEvent: SharedFlow<Unit> = _sessionExpiredEvent.asSharedFlow()

    /** User id of the active session, null when logged out; the same as [getUserId]. */
    val userId: String?
        @JvmName("userId") get() = getUserId()

    /** User id the stored Iris token was issued for. */
    val irisTokenOwnerId: String?
        get() = prefs.getString(KEY_IRIS_OWNER, null)

    fun getToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }

    fun hasToken(): Boolean = getToken() != null

    /**
     * Makes [token] the active session of [userId]. With a [slot] the token is also kept for that
     * profile, replacing what the slot held before.
     */
    fun saveToken(token: String, userId: String, slot: String? = null) {
        val editor = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .putString(KEY_USER_ID, userId)
        if (!slot.isNullOrEmpty()) {
            editor.putString(PROFILE_TOKEN + slot, token)
            editor.putString(PROFILE_USER + slot, userId)
        }
        editor.commit()
    }

    /** Ends the active session. The tokens kept per profile stay. */
    fun clearToken() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_USER_ID).commit()
    }

    /** Forgets the token kept for [slot]; the active session is not touched. */
    fun clearProfileToken(slot: String) {
        prefs.edit().remove(PROFILE_TOKEN + slot).remove(PROFILE_USER + slot).commit()
    }

    /**
     * Makes the token kept for [slot] the active session. Returns false, changing nothing, when the
     * slot has no token.
     */
    fun activateProfileToken(slot: String): Boolean {
        val p = prefs
        val token = p.getString(PROFILE_TOKEN + slot, null)?.takeIf { it.isNotBlank() } ?: return false
        val user = p.getString(PROFILE_USER + slot, null)?.takeIf { it.isNotBlank() } ?: return false
        p.edit().putString(KEY_ACCESS_TOKEN, token).putString(KEY_USER_ID, user).commit()
        return true
    }

    /** Reports that the server rejected the session; see [sessionExpiredEvent]. */
    fun notifySessionExpired() {
        _sessionExpiredEvent.tryEmit(Unit)
    }

    fun getIrisToken(): String? = prefs.getString(KEY_IRIS_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveIrisToken(token: String, ownerId: String) {
        prefs.edit().putString(KEY_IRIS_TOKEN, token).putString(KEY_IRIS_OWNER, ownerId).commit()
    }

    fun clearIrisToken() {
        prefs.edit().remove(KEY_IRIS_TOKEN).remove(KEY_IRIS_OWNER).commit()
    }

    private companion object {
        const val PREFS = "secure_chat_token"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val PROFILE_TOKEN = "profile_token_"
        const val PROFILE_USER = "profile_user_"
        const val KEY_IRIS_TOKEN = "iris_token"
        const val KEY_IRIS_OWNER = "iris_token_owner"
    }
}
