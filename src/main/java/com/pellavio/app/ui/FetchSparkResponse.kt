/*
 * Sends a spark upload through the view model's API service, wrapping each text field as a
 * plain-text multipart body next to the image parts and the optional audio part.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

// Wraps a form field value as a plain-text multipart body.
private fun String.toPlainTextBody(): RequestBody =
    toRequestBody("text/plain".toMediaTypeOrNull())

/**
 * Returns the raw Retrofit response without checking its status, so callers must inspect success
 * and code themselves.
 */
internal suspend fun fetchSparkResponse(
    model: MainViewModel,
    parts: List<MultipartBody.Part>,
    title: String,
    description: String,
    category: String,
    musicTitle: String,
    musicArtist: String,
    musicCoverUrl: String,
    soundOriginSparkId: String,
    musicId: String,
    audioPart: MultipartBody.Part?
): Response<CreatorContentResponse> {
    return model.apiService.uploadSparkImages(
        images = parts,
        title = (title.ifBlank { "Spark" }).toRequestBody("text/plain".toMediaTypeOrNull()),
        description = description.toPlainTextBody(),
        category = category.toPlainTextBody(),
        musicTitle = musicTitle.toPlainTextBody(),
        musicArtist = musicArtist.toPlainTextBody(),
        musicCoverUrl = musicCoverUrl.toPlainTextBody(),
        soundOriginSparkId = soundOriginSparkId.toPlainTextBody(),
        musicId = musicId.toPlainTextBody(),
        audio = audioPart
    )
}
