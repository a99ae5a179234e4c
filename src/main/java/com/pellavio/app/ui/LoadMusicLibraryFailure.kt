/*
 * Reports a failed music-library load to the callback with a null track list and an error message
 * that contains the response's HTTP status code.
 */
package com.pellavio.app.ui

                    internal class LoadMusicLibraryFailure(
                        private val onResult: (List<com.pellavio.app.data.network.LetheMusicTrack>?, String?) -> Unit,
                        private val response: retrofit2.Response<List<com.pellavio.app.data.network.LetheMusicTrack>>,
                        ) {
                        operator fun invoke() { onResult(null, "Laden fehlgeschlagen (${response.code()})") }
                    }
