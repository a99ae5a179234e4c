package com.pellavio.app.data.network

import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * GIPHY-API (Basis-URL `https://api.giphy.com/`) für GIFs, Sticker und Emojis im Chat und in
 * Spark-Kommentaren. Der API-Schlüssel kommt vom eigenen Server und wird je Aufruf übergeben.
 */
interface GiphyService {

    @GET("v1/gifs/trending")
    suspend fun trending(
        @Query("api_key") apiKey: String,
        @Query("limit") limit: Int = 30,
        @Query("rating") rating: String = "pg-13",
    ): Response<GiphyResponse>

    @GET("v1/gifs/search")
    suspend fun search(
        @Query("api_key") apiKey: String,
        @Query("q") query: String,
        @Query("limit") limit: Int = 30,
        @Query("rating") rating: String = "pg-13",
    ): Response<GiphyResponse>

    @GET("v1/stickers/trending")
    suspend fun stickersTrending(
        @Query("api_key") apiKey: String,
        @Query("limit") limit: Int = 30,
        @Query("rating") rating: String = "pg-13",
    ): Response<GiphyResponse>

    @GET("v1/stickers/search")
    suspend fun stickersSearch(
        @Query("api_key") apiKey: String,
        @Query("q") query: String,
        @Query("limit") limit: Int = 30,
        @Query("rating") rating: String = "pg-13",
    ): Response<GiphyResponse>

    /** Animierte Emojis. */
    @GET("v2/emoji")
    suspend fun emojiTrending(
        @Query("api_key") apiKey: String,
        @Query("limit") limit: Int = 50,
    ): Response<GiphyResponse>

    /** Sucht animierte Emojis (Sticker-Suche, auf Emojis eingeschränkt). */
    @GET("v1/stickers/search")
    suspend fun emojiSearch(
        @Query("api_key") apiKey: String,
        @Query("q") query: String,
        @Query("limit") limit: Int = 50,
        @Query("type") type: String = "emoji",
    ): Response<GiphyResponse>
}

data class GiphyResponse(
    val data: List<GiphyGif> = emptyList(),
)

data class GiphyGif(
    val id: String = "",
    val title: String = "",
    val images: GiphyImages? = null,
) {
    /** Bild für Raster und Versand: die Variante mit fester Breite, sonst das Original. */
    val displayUrl: String
        get() = images?.fixedWidth?.url ?: images?.original?.url ?: ""
}

data class GiphyImages(
    @SerializedName("fixed_width") val fixedWidth: GiphyImage? = null,
    val original: GiphyImage? = null,
)

data class GiphyImage(
    val url: String? = null,
    val width: String? = null,
    val height: String? = null,
)
