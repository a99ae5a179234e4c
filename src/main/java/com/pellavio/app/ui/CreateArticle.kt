/*
 * Sends a new market article to the API and passes either the response body or an error text to
 * onResult. The request runs in the caller's coroutine context, while both the success and the
 * failure callbacks are wrapped in withContext(Dispatchers.Main).
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ArticleResponse
import com.pellavio.app.data.network.CreateArticleRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Legt einen neuen Marktartikel an. onResult bekommt die Server-Antwort oder die Fehlermeldung. */
suspend fun MainViewModel.createArticle(
    title: String,
    description: String,
    priceStyx: Double,
    category: String,
    license: String,
    isMusic: Boolean,
    is3dModel: Boolean,
    is18plus: Boolean,
    onResult: (ArticleResponse?, String?) -> Unit
) {
    try {
        // Arguments are positional, so their order must match CreateArticleRequest's constructor
        // parameters.
        val request = CreateArticleRequest(
            title, description, priceStyx, category, license, isMusic, is3dModel, is18plus
        )
        val response = apiService.createArticle(request)
        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                // body() can be null even on success, and the callback then gets (null, null).
                onResult(response.body(), null)
            } else {
                // A 404 status, for example, gives "Fehler 404: " followed by the HTTP status
                // message.
                onResult(null, "Fehler ${response.code()}: ${response.message()}")
            }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createArticle fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) {
            // e.message may be null, so the error argument can be null here too.
            onResult(null, e.message)
        }
    }
}
