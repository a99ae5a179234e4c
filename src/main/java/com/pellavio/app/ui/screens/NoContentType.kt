package com.pellavio.app.ui.screens

/**
 * items(...) 默认的 contentType 函数：对任意 item 都返回 null
 */
private object NoContentType : (Any) -> Any? {
    /**
     * Null for every item means all items share one content type.
     */
    override fun invoke(item: Any): Any? = null
}
