/*
 * Passes the type and file parts to apiService.uploadMedia and returns its raw Retrofit response.
 */
package com.pellavio.app.ui

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

suspend fun MainViewModel.uploadMediaResponse(
    typeBody: RequestBody,
    part: MultipartBody.Part,
): Response<Map<String, String>> = apiService.uploadMedia(typeBody, part)
