/*
 * Sends clip parts and form fields through the model's apiService upload call and returns the
 * Retrofit response unchanged to the caller.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

/**
 * Title, category and description arrive as ready request bodies, while the five music and origin
 * fields come as plain strings that toTextBody converts before sending.
 */
suspend fun uploadSparkHlsResponse(
    model: MainViewModel,
    parts: List<MultipartBody.Part>,
    titleBody: RequestBody,
    categoryBody: RequestBody?,
    descriptionBody: RequestBody?,
    musicTitle: String?,
    musicArtist: String?,
    musicCoverUrl: String?,
    soundOriginSparkId: String?,
    musicId: String?
): Response<CreatorContentResponse> =
    model.apiService.uploadSparkHls(
        clips = parts,
        title = titleBody,
        category = categoryBody,
        description = descriptionBody,
        musicTitle = toTextBody(musicTitle),
        musicArtist = toTextBody(musicArtist),
        musicCoverUrl = toTextBody(musicCoverUrl),
        soundOriginSparkId = toTextBody(soundOriginSparkId),
        musicId = toTextBody(musicId)
    )
