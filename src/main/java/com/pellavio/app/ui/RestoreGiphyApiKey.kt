package com.pellavio.app.ui

/** Liest einen zuvor gespeicherten Giphy-Key wieder ein. */
internal fun MainViewModel.restoreGiphyApiKey() {
    val casPrefs = getGiphyPrefs()
    com.pellavio.app.data.network.GiphyHost.set(casPrefs.getString("base_url", null))
    casPrefs.getString("api_key", null)?.let {
        // A blank stored key is ignored and the current value stays.
        if (it.isNotBlank()) _giphyApiKey.value = it
    }
    // Immer im Hintergrund aktualisieren
    fetchGiphyApiKey()
}
