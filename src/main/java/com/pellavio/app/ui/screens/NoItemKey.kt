package com.pellavio.app.ui.screens

/**
 * items(...) 默认的 contentType 函数：对任意 item 都返回 null
 */
private object NoItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, so no item gets its own value.
     */
    override fun invoke(item: Any): Any? = null
}
