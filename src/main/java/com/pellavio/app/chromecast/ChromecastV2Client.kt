package com.pellavio.app.chromecast

import android.content.Context
import android.util.Log
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own receiver protocol: JSON messages on the custom Cast namespace [NAMESPACE], next to
 * the default media channel. It follows the Cast sessions through [sessionListener] (registered
 * with the SessionManager by CastDiscoveryManager), attaches the namespace to each started or
 * resumed session and reports session changes and receiver messages to [listener].
 */
@Singleton
class ChromecastV2Client @Inject constructor(@ApplicationContext context: Context) {

    /** Session changes and receiver messages, delivered on the main thread. */
    interface Listener {
        fun onV2SessionStarted()
        fun onV2SessionEnded()
        fun onV2SessionStartFailed(error: Int)
        fun onV2Message(message: JSONObject)
    }

    val appContext: Context = context.applicationContext
    var listener: Listener? = null

    // Sends one JSON text on the namespace of the current session; null while no session runs.
    private var sender: ((String) -> Unit)? = null

    val sessionListener: SessionManagerListener<CastSession> = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = attach(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = attach(session)
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            sender = null
            listener?.onV2SessionStartFailed(error)
        }
        override fun onSessionEnded(session: CastSession, error: Int) = sessionEnded()
        override fun onSessionResumeFailed(session: CastSession, error: Int) = sessionEnded()
        override fun onSessionSuspended(session: CastSession, reason: Int) {}
        override fun onSessionStarting(session: CastSession) {}
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionResuming(session: CastSession, sessionId: String) {}
    }

    private fun attach(session: CastSession) {
        try {
            session.setMessageReceivedCallbacks(NAMESPACE) { _, _, message -> onReceiverMessage(message) }
        } catch (e: Exception) {
            Log.w(TAG, "V2-Namespace konnte nicht registriert werden: ${e.message}")
        }
        sessionStarted { json -> session.sendMessage(NAMESPACE, json) }
    }

    /** A session is up; [send] delivers JSON texts to its receiver. */
    internal fun sessionStarted(send: (String) -> Unit) {
        sender = send
        listener?.onV2SessionStarted()
    }

    internal fun sessionEnded() {
        sender = null
        listener?.onV2SessionEnded()
    }

    /** Parses one text from the receiver; anything that is not a JSON object is dropped. */
    internal fun onReceiverMessage(message: String) {
        val json = try {
            JSONObject(message)
        } catch (e: Exception) {
            Log.w(TAG, "Ungueltige Receiver-Nachricht verworfen: $message")
            return
        }
        listener?.onV2Message(json)
    }

    /** Sends a message of [type] with the given fields; false when no session runs or sending fails. */
    fun send(type: String, fields: JSONObject.() -> Unit = {}): Boolean {
        val send = sender ?: return false
        val json = JSONObject().put("type", type).apply(fields).toString()
        return try {
            send(json)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Senden von $type fehlgeschlagen: ${e.message}")
            false
        }
    }

    /** Asks the receiver to show a spark: its images as slides and its music, if any. */
    fun loadSpark(sparkId: String, imageUrls: List<String>?, musicUrl: String?): Boolean =
        send(TYPE_LOAD_SPARK) {
            put("sparkId", sparkId)
            imageUrls?.let { put("imageUrls", JSONArray(it)) }
            musicUrl?.let { put("musicUrl", it) }
        }

    fun seekTo(positionMs: Long): Boolean = send(TYPE_SEEK) { put("positionMs", positionMs) }

    companion object {
        private const val TAG = "ChromecastV2"
        const val NAMESPACE = "urn:x-cast:com.pellavio.app.v2"
        const val TYPE_LOAD_SPARK = "LOAD_SPARK"
        const val TYPE_SEEK = "SEEK"
        /** Receiver to app: the TV remote asked for the next or previous spark ("direction"). */
        const val TYPE_SPARK_NAV = "SPARK_NAV"
    }
}
