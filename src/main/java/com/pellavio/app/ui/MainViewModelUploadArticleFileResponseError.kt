/*
 * Turns a Retrofit response into the callback's pair: the body on success, otherwise null plus a
 * code-and-message error text.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ArticleFileResponse

internal fun deliverArticleFileResponse(
    response: retrofit2.Response<ArticleFileResponse>,
    onResult: (ArticleFileResponse?, String?) -> Unit
) {
    if (response.isSuccessful) {
        onResult(response.body(), null)
    } else {
        onResult(null, "Fehler ${response.code()}: ${response.message()}")
    }
}
