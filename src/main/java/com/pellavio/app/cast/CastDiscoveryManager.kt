package com.pellavio.app.cast

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.pellavio.app.R
import com.pellavio.app.chromecast.ChromecastV2Client
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Process-wide Cast state. Creating it starts the Cast framework, which discovers devices while the
 * app is in the foreground. Music goes over the default media channel; sparks and the receiver's
 * navigation requests go over the app's own protocol in [ChromecastV2Client].
 *
 * What was staged with the setPendingCast* calls before [requestDevicePicker] is loaded once the
 * session has started, and dropped when the start fails or the picker is cancelled.
 */
@Singleton
class CastDiscoveryManager @Inject constructor(
    private val v2: ChromecastV2Client,
) : ChromecastV2Client.Listener {

    private val _isCasting = MutableStateFlow(false)
    /** True while a Cast session is connected. */
    val isCasting: StateFlow<Boolean> = _isCasting

    private val _castAvailable = MutableStateFlow(false)
    /** True while discovery sees at least one Cast device. */
    val castAvailable: StateFlow<Boolean> = _castAvailable

    private val _castIsPlaying = MutableStateFlow(false)
    /** Playback state of the media channel, as reported by the receiver. */
    val castIsPlaying: StateFlow<Boolean> = _castIsPlaying

    private val _castCurrentUrl = MutableStateFlow<String?>(null)
    /** The URL playing on the media channel; null when nothing or a spark is shown. */
    val castCurrentUrl: StateFlow<String?> = _castCurrentUrl

    private var pendingSparkId: String? = null
    private var pendingImageUrls: List<String>? = null
    private var pendingMusicUrl: String? = null
    private var pickerRequested = false
    private var onSparkNavMessage: ((Int) -> Unit)? = null
    private var onCastSessionStartFailed: (() -> Unit)? = null
    private var resumedActivity: WeakReference<Activity>? = null

    // Null without Google Play services or the Cast module: then nothing can be cast.
    private val castContext: CastContext? = try {
        CastContext.getSharedInstance(v2.appContext)
    } catch (e: Exception) {
        Log.w(TAG, "Cast nicht verfuegbar: ${e.message}")
        null
    }

    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            _castIsPlaying.value = remoteMediaClient()?.isPlaying == true
        }
    }

    // The device picker is a dialog and needs the activity in the foreground.
    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) { resumedActivity = WeakReference(activity) }
        override fun onActivityPaused(activity: Activity) {
            if (resumedActivity?.get() === activity) resumedActivity = null
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        v2.listener = this
        castContext?.let { ctx ->
            ctx.sessionManager.addSessionManagerListener(v2.sessionListener, CastSession::class.java)
            _castAvailable.value = ctx.castState != CastState.NO_DEVICES_AVAILABLE
            ctx.addCastStateListener { state -> _castAvailable.value = state != CastState.NO_DEVICES_AVAILABLE }
            (v2.appContext as? Application)?.registerActivityLifecycleCallbacks(activityTracker)
        }
    }

    fun setPendingCastSparkId(sparkId: String?) { pendingSparkId = sparkId }

    fun setPendingCastImageUrls(urls: List<String>?) { pendingImageUrls = urls }

    fun setPendingCastMusicUrl(url: String?) { pendingMusicUrl = url }

    /** [callback] gets +1 when the receiver asks for the next spark, -1 for the previous one. */
    fun setOnSparkNavMessage(callback: ((Int) -> Unit)?) { onSparkNavMessage = callback }

    /** [callback] runs when a session asked for with [requestDevicePicker] does not start. */
    fun setOnCastSessionStartFailed(callback: (() -> Unit)?) { onCastSessionStartFailed = callback }

    /** Opens the Cast device picker; picking a device starts the session. */
    fun requestDevicePicker() {
        val ctx = castContext ?: return startFailed("Cast-Framework nicht verfuegbar")
        val activity = resumedActivity?.get() ?: return startFailed("keine Activity im Vordergrund")
        try {
            val selector = ctx.mergedSelector ?: return startFailed("keine Cast-Route bekannt")
            MediaRouteChooserDialog(activity, R.style.Theme_SecureChat_MediaRouter).apply {
                routeSelector = selector
                setOnCancelListener { pickerRequested = false; clearPending() }
            }.show()
            pickerRequested = true
        } catch (e: Exception) {
            startFailed("Geraeteauswahl fehlgeschlagen: ${e.message}")
        }
    }

    /** Plays [url] on the media channel with [metadata] shown on the receiver. */
    fun loadUrlOnCast(url: String, metadata: CastMediaMetadata) {
        val client = remoteMediaClient()
            ?: run { Log.w(TAG, "Keine Cast-Session, $url wird nicht geladen"); return }
        val castMeta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            metadata.title?.let { putString(MediaMetadata.KEY_TITLE, it) }
            metadata.artist?.let { putString(MediaMetadata.KEY_ARTIST, it) }
            metadata.coverUrl?.let { addImage(WebImage(Uri.parse(it))) }
        }
        val info = MediaInfo.Builder(url)
            .setContentUrl(url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (url.contains(".m3u8")) "application/x-mpegURL" else "audio/mpeg")
            .setMetadata(castMeta)
            .build()
        client.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
        _castCurrentUrl.value = url
    }

    /** Seeks the media channel to [positionMs]. */
    fun castSeek(positionMs: Long) {
        remoteMediaClient()?.seek(MediaSeekOptions.Builder().setPosition(positionMs).build())
    }

    /** Seeks what the receiver shows: the media channel's track, otherwise the spark. */
    fun castSeekTo(positionMs: Long) {
        if (_castCurrentUrl.value != null) castSeek(positionMs) else v2.seekTo(positionMs)
    }

    fun castPlayPause() { remoteMediaClient()?.togglePlayback() }

    fun castQueuePrev() { remoteMediaClient()?.queuePrev(null) }

    fun castQueueNext() { remoteMediaClient()?.queueNext(null) }

    override fun onV2SessionStarted() {
        Log.i(TAG, "Cast-Session gestartet")
        pickerRequested = false
        _isCasting.value = true
        val client = remoteMediaClient()
        client?.registerCallback(mediaCallback)
        // A resumed session may already play a track of ours.
        _castCurrentUrl.value = client?.mediaInfo?.contentUrl
        val sparkId = pendingSparkId
        val musicUrl = pendingMusicUrl
        if (sparkId != null) {
            if (v2.loadSpark(sparkId, pendingImageUrls, musicUrl)) _castCurrentUrl.value = null
        } else if (musicUrl != null) {
            loadUrlOnCast(musicUrl, CastMediaMetadata())
        }
        clearPending()
    }

    override fun onV2SessionEnded() {
        Log.i(TAG, "Cast-Session beendet")
        _isCasting.value = false
        _castIsPlaying.value = false
        _castCurrentUrl.value = null
    }

    override fun onV2SessionStartFailed(error: Int) {
        if (pickerRequested) startFailed("Session-Start fehlgeschlagen ($error)") else _isCasting.value = false
    }

    override fun onV2Message(message: JSONObject) {
        when (message.optString("type")) {
            ChromecastV2Client.TYPE_SPARK_NAV -> when (message.optString("direction")) {
                "next" -> onSparkNavMessage?.invoke(1)
                "prev" -> onSparkNavMessage?.invoke(-1)
                else -> Log.w(TAG, "Unbekannte Spark-Navigation: $message")
            }
            else -> Log.d(TAG, "Receiver-Nachricht ignoriert: $message")
        }
    }

    private fun startFailed(reason: String) {
        Log.w(TAG, "Cast-Session nicht gestartet: $reason")
        pickerRequested = false
        clearPending()
        _isCasting.value = false
        onCastSessionStartFailed?.invoke()
    }

    private fun clearPending() {
        pendingSparkId = null
        pendingImageUrls = null
        pendingMusicUrl = null
    }

    private fun remoteMediaClient(): RemoteMediaClient? =
        castContext?.sessionManager?.currentCastSession?.remoteMediaClient

    private companion object {
        const val TAG = "CastDiscovery"
    }
}
