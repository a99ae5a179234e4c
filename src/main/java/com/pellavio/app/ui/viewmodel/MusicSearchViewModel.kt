package com.pellavio.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.pellavio.app.data.network.ApiService
import com.pellavio.app.data.network.AudiusApiService
import com.pellavio.app.data.network.AudiusTrack
import com.pellavio.app.data.network.LetheMusicTrackUiState
import com.pellavio.app.data.network.MusicTrackUiState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Musikauswahl des Spark-Editors: sucht Titel bei Audius und in der Lethe-Bibliothek, spielt eine
 * Vorschau und hält den gewählten Audius-Titel samt Stream-URL für die Verarbeitung bereit.
 *
 * Ein leerer Suchbegriff zeigt die Audius-Trends und die ganze Bibliothek; getippte Begriffe
 * werden erst nach [DEBOUNCE_MS] Ruhe gesucht, eine neue Eingabe bricht die laufende Suche ab.
 */
@HiltViewModel
class MusicSearchViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val audiusApiService: AudiusApiService,
    private val apiService: ApiService,
    @Named("audius") private val audiusHttpClient: OkHttpClient,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _tracks = MutableStateFlow<List<MusicTrackUiState>>(emptyList())
    /** Audius-Ergebnisse der aktuellen Suche. */
    val tracks: StateFlow<List<MusicTrackUiState>> = _tracks.asStateFlow()

    private val _letheTracks = MutableStateFlow<List<LetheMusicTrackUiState>>(emptyList())
    /** Treffer in der Lethe-Bibliothek. */
    val letheTracks: StateFlow<List<LetheMusicTrackUiState>> = _letheTracks.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedTrack = MutableStateFlow<AudiusTrack?>(null)
    val selectedTrack: StateFlow<AudiusTrack?> = _selectedTrack.asStateFlow()

    private val _selectedTrackStreamUrl = MutableStateFlow<String?>(null)
    /** Direkt abspielbare URL des gewählten Titels; null ohne Auswahl. */
    val selectedTrackStreamUrl: StateFlow<String?> = _selectedTrackStreamUrl.asStateFlow()

    private val _playingTrackId = MutableStateFlow<String?>(null)
    /** Id des Titels, dessen Vorschau gerade läuft. */
    val playingTrackId: StateFlow<String?> = _playingTrackId.asStateFlow()

    private var searchJob: Job? = null
    private var selectJob: Job? = null

    /** Audius-Knoten, der zuletzt geantwortet hat; von ihm wird auch gestreamt. */
    private var audiusBase: HttpUrl = DEFAULT_AUDIUS_BASE.toHttpUrl()

    private var previewPlayer: ExoPlayer? = null

    init {
        updateQuery("")
    }

    /** Übernimmt die Eingabe sofort in [query]; gesucht wird entprellt. */
    fun updateQuery(query: String) {
        _query.value = query
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (query.isNotBlank()) delay(DEBOUNCE_MS)
            search(query.trim())
        }
    }

    private suspend fun search(query: String) {
        _isLoading.value = true
        _error.value = null
        try {
            coroutineScope {
                val library = async { searchLibrary(query) }
                val resp = if (query.isEmpty()) audiusApiService.trendingTracks() else audiusApiService.searchTracks(query)
                if (resp.isSuccessful) {
                    audiusBase = resp.raw().request.url.resolve("/") ?: audiusBase
                    _tracks.value = resp.body()?.data.orEmpty().map { MusicTrackUiState(it) }
                } else {
                    _tracks.value = emptyList()
                    _error.value = "Audius-Suche fehlgeschlagen (${resp.code()})"
                }
                _letheTracks.value = library.await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w("Suche \"$query\": ${e.message}")
            _error.value = "Audius nicht erreichbar"
        } finally {
            // Eine abgebrochene Suche lässt die Ladeanzeige der nachfolgenden stehen.
            if (searchJob == null || searchJob == currentCoroutineContext()[Job]) _isLoading.value = false
        }
    }

    private suspend fun searchLibrary(query: String): List<LetheMusicTrackUiState> = try {
        val resp = apiService.getLetheLibrary(query.ifEmpty { null })
        if (resp.isSuccessful) resp.body().orEmpty().map { LetheMusicTrackUiState(it) } else emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag(TAG).w("Bibliothek: ${e.message}")
        emptyList()
    }

    /**
     * Wählt [track] für den Spark. Die Stream-URL des Knotens gilt sofort; danach wird die
     * Weiterleitung auf den Inhaltsknoten aufgelöst. Ist der Titel nicht abspielbar, bleibt keine
     * Auswahl.
     */
    fun selectTrack(track: AudiusTrack) {
        _selectedTrack.value = track
        _selectedTrackStreamUrl.value = streamUrl(track.id)
        selectJob?.cancel()
        selectJob = viewModelScope.launch {
            val resolved = resolveStreamUrl(track.id)
            if (_selectedTrack.value?.id != track.id) return@launch
            if (resolved != null) {
                _selectedTrackStreamUrl.value = resolved
            } else {
                _selectedTrack.value = null
                _selectedTrackStreamUrl.value = null
                _error.value = "Titel kann nicht abgespielt werden"
            }
        }
    }

    fun clearSelection() {
        selectJob?.cancel()
        _selectedTrack.value = null
        _selectedTrackStreamUrl.value = null
    }

    /** Startet die Vorschau von [track]; läuft sie schon, wird sie angehalten. */
    fun togglePreview(track: AudiusTrack) {
        val player = previewPlayer ?: ExoPlayer.Builder(appContext).build().also { p ->
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) _playingTrackId.value = null
                }
            })
            previewPlayer = p
        }
        if (_playingTrackId.value == track.id) {
            stopPreview()
            return
        }
        player.setMediaItem(MediaItem.fromUri(streamUrl(track.id)))
        player.prepare()
        player.play()
        _playingTrackId.value = track.id
    }

    fun stopPreview() {
        previewPlayer?.stop()
        _playingTrackId.value = null
    }

    override fun onCleared() {
        previewPlayer?.release()
        previewPlayer = null
    }

    private fun streamUrl(trackId: String): String =
        audiusBase.newBuilder()
            .addPathSegments("v1/tracks").addPathSegment(trackId).addPathSegment("stream")
            .addQueryParameter("app_name", AudiusApiService.APP_NAME)
            .build().toString()

    /** Ziel der Weiterleitung (oder die URL selbst); null, wenn der Knoten den Titel ablehnt. */
    private suspend fun resolveStreamUrl(trackId: String): String? = withContext(Dispatchers.IO) {
        val url = streamUrl(trackId)
        val client = audiusHttpClient.newBuilder().followRedirects(false).followSslRedirects(false).build()
        try {
            client.newCall(Request.Builder().url(url).head().build()).execute().use { resp ->
                when {
                    resp.isRedirect -> resp.header("Location")?.let { resp.request.url.resolve(it)?.toString() } ?: url
                    resp.isSuccessful -> url
                    else -> null
                }
            }
        } catch (e: Exception) {
            // Ohne Antwort bleibt die Knoten-URL; der Player folgt der Weiterleitung selbst.
            Timber.tag(TAG).w("Stream-URL für $trackId: ${e.message}")
            url
        }
    }

    companion object {
        private const val TAG = "MusicSearch"
        private const val DEFAULT_AUDIUS_BASE = "https://api.audius.co/"

        /** Ruhezeit nach der letzten Eingabe, bevor gesucht wird. */
        const val DEBOUNCE_MS = 400L
    }
}
