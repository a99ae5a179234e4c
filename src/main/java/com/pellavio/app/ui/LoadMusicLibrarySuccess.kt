/*
 * Passes the response body to the callback as the track list with a null error; a null body
 * reaches the callback unchanged.
 */
package com.pellavio.app.ui

                    internal class LoadMusicLibrarySuccess(
                        private val onResult: (List<com.pellavio.app.data.network.LetheMusicTrack>?, String?) -> Unit,
                        private val response: retrofit2.Response<List<com.pellavio.app.data.network.LetheMusicTrack>>,
                        ) {
                        operator fun invoke() { onResult(response.body(), null) }
                    }
