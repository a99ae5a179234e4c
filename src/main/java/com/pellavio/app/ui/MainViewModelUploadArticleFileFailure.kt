/*
 * Hands a caught exception's message to the callback with no response.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ArticleFileResponse

internal fun deliverArticleFileFailure(
    onResult: (ArticleFileResponse?, String?) -> Unit,
    e: Exception
) {
    onResult(null, e.message)
}
