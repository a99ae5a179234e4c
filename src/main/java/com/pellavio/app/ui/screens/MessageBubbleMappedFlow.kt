/*
 * Wraps a source Flow as a Float Flow: each collect call starts a new collection of the source and
 * routes every value through MessageBubbleMapCollector.
 */
package com.pellavio.app.ui.screens

/**
 * 消息气泡使用的映射 Flow：收集源 Flow，并结合当前客户端 ID 转换为 Float 值输出。
 */
class MessageBubbleMappedFlow<T>(
    private val source: kotlinx.coroutines.flow.Flow<T>,
    private val myClientId: String
) : kotlinx.coroutines.flow.Flow<Float> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Float>) {
        source.collect(com.pellavio.app.ui.screens.MessageBubbleMapCollector(collector, myClientId))
    }
}
