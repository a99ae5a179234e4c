/*
 * Adapts a per-comment content-type function to the index-based form a lazy list needs, by looking
 * up each comment by position.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.SparkCommentResponse

internal class SparkInlineCommentsItemContentType(
    private val contentType: Function1<SparkCommentResponse, Any?>,
    private val items: List<SparkCommentResponse>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        val item = items[it]
        return contentType.invoke(item)
    }
}
