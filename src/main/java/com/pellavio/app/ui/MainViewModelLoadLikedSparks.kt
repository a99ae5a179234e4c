/*
 * Copies a likes response body into likedSparks, using an empty list when the body is null.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import retrofit2.Response

/** Setzt likedSparks aus der Likes-Antwort. */
internal fun MainViewModel.updateLikedSparks(
    response: Response<List<CreatorContentResponse>>
) {
    _likedSparks.value = response.body() ?: emptyList()
}
