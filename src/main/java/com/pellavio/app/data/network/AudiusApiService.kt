/*
 * Declares a Retrofit interface for searching Audius tracks, listing trending tracks and fetching
 * a single track, plus the Gson-mapped classes their JSON bodies decode into. Search and trending
 * return a list envelope, while a single-track fetch returns an envelope whose data may be null.
 */
package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Audius-Katalog (Discovery-Knoten, Basis-URL z. B. `https://api.audius.co/`) für die Musikauswahl
 * bei Sparks. Gestreamt wird über `v1/tracks/{id}/stream`.
 */
interface AudiusApiService {

    /**
     * Sends the search text as the query parameter; app_name and limit fall back to APP_NAME and
     * 30 when the caller omits them.
     */
    @GET("v1/tracks/search")
    suspend fun searchTracks(
        @Query("query") query: String,
        @Query("app_name") appName: String = APP_NAME,
        @Query("limit") limit: Int = 30,
    ): Response<AudiusTracksResponse>

    @GET("v1/tracks/trending")
    suspend fun trendingTracks(
        @Query("app_name") appName: String = APP_NAME,
        @Query("limit") limit: Int = 30,
    ): Response<AudiusTracksResponse>

    /**
     * Fills {id} in the path from trackId, so the caller must pass a non-empty track id.
     */
    @GET("v1/tracks/{id}")
    suspend fun getTrack(
        @Path("id") trackId: String,
        @Query("app_name") appName: String = APP_NAME,
    ): Response<AudiusTrackResponse>

    companion object {
        /** Kennung der App gegenüber Audius. */
        const val APP_NAME = "Lethe"
    }
}

/**
 * Search and trending both decode into this envelope; a missing data key leaves an empty list.
 */
data class AudiusTracksResponse(
    val data: List<AudiusTrack> = emptyList(),
)

data class AudiusTrackResponse(
    val data: AudiusTrack? = null,
)

/** Audius-Titel; [duration] in Sekunden. */
data class AudiusTrack(
    val id: String = "",
    val title: String = "",
    val duration: Int = 0,
    val genre: String? = null,
    val user: AudiusUser? = null,
    val artwork: AudiusArtwork? = null,
) {
    /**
     * Empty string when the track has no user.
     */
    val artistName: String get() = user?.name ?: ""

    /** Cover in mittlerer Größe, sonst klein; null ohne Artwork. */
    val coverUrl: String? get() = artwork?.size480 ?: artwork?.size150
}

data class AudiusUser(
    val id: String? = null,
    val name: String = "",
    val handle: String? = null,
)

/**
 * The JSON size keys are not valid Kotlin names, so SerializedName maps them onto these fields.
 */
data class AudiusArtwork(
    @SerializedName("150x150") val size150: String? = null,
    @SerializedName("480x480") val size480: String? = null,
    @SerializedName("1000x1000") val size1000: String? = null,
)
