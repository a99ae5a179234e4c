/*
 * Reports the size-limit error to the callback, with no response.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ArticleFileResponse

internal fun showArticleFileTooLarge(onResult: (ArticleFileResponse?, String?) -> Unit) {
    onResult(null, "Datei zu groß (max. 80 MB)")
}
