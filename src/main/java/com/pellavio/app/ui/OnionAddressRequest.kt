package com.pellavio.app.ui

internal class OnionAddressRequest(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        try {
            // The network info comes from the home server where one is set.
            val base = viewModel.userPrefs.value.homeServerUrl.trim().ifBlank { "https://app-service.example" }.trimEnd('/')
            val conn = (java.net.URL("$base/network-info").openConnection() as java.net.HttpURLConnection)
            // Connect and read each give up after 15 seconds, so a stalled server ends in the
            // catch branch.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            // A blank address is handed on as null
            val onion = org.json.JSONObject(body).optString("onion_address", "").ifBlank { null }
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { OnionAddressStoreStep(onion, viewModel)() }
        } catch (e: Exception) {
            // Network, HTTP and JSON parse failures all reach this handler on the main thread.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { OnionAddressErrorStep(viewModel, e)() }
        }
    }
}
