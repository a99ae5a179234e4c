/*
 * Calls onForwardTo with the target's id first, and only then calls onDismiss.
 */
package com.pellavio.app.ui.screens

/**
 * ForwardSheet 中转发目标的点击：转发给该目标后关闭面板
 */
private class ForwardClick2(
    private val onForwardTo: (String) -> Unit,
    private val target: ForwardTarget,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onForwardTo(target.id)
        onDismiss()
    }
}
