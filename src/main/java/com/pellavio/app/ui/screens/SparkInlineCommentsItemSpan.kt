package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.SparkCommentResponse

// Default content type for comment items: none.
internal object SparkInlineCommentsItemSpan : Function1<SparkCommentResponse, Nothing?> {
    /**
     * Every comment shares one null content type, so items can reuse each other's layouts.
     */
    override fun invoke(p: SparkCommentResponse): Nothing? = null
}
