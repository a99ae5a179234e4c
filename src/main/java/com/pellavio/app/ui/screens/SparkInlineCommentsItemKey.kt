/*
 * Adapts a per-comment key function to the index-based form a lazy list needs; the index must lie
 * within items.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.SparkCommentResponse

internal class SparkInlineCommentsItemKey(
    private val key: Function1<SparkCommentResponse, Any>,
    private val items: List<SparkCommentResponse>
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any {
        val item = items[it]
        return key.invoke(item)
    }
}
