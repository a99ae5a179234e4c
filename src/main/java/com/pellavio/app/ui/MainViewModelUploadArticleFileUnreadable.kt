/*
 * Tells the callback the file was unreadable, passing no response.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ArticleFileResponse

internal fun showArticleFileUnreadable(onResult: (ArticleFileResponse?, String?) -> Unit) {
    onResult(null, "Datei konnte nicht gelesen werden")
}
