package com.pellavio.app.ui

                    private class LoadMusicLibraryFailure(
                        private val onResult: (List<com.pellavio.app.data.network.LetheMusicTrack>?, String?) -> Unit,
                        private val response: retrofit2.Response<List<com.pellavio.app.data.network.LetheMusicTrack>>,
                        ) {
                        /**
                         * The list is always null; the message carries the HTTP status, e.g. 404.
                         */
                        fun invokeSuspend() { onResult(null, "Laden fehlgeschlagen (${response.code()})") }
                    }
