/*
 * Turns raw pointer events into pinball input. Each new touch tries to launch the ball, and the
 * pressed half of the screen holds the matching flippers. Quick repeated taps trigger nudges. Tap
 * timestamps live in local variables of the endless loop, so they persist across events until this
 * handler is restarted.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToDown

/** Suspending pointer-input handler: listens for left/right tap events and dispatches ball-launch and flipper-press on each tap. */
internal suspend fun AwaitPointerEventScope.handlePinballPointers(
    gsRef: State<PbGs>
) {
    // Two taps on one side within 500 ms nudge. For example, taps at 1000 and 1400 ms nudge, and
    // the stamp is reset to 0, so a third tap at 1700 ms starts a new pair instead of nudging
    // again.
    val NUDGE_TAP_MS = 500L
    val BOTH_TAP_MS = 600L
    var lastLTap = 0L
    var lastRTap = 0L
    var bothWereDown = false
    var lastBothDownTime = 0L
    while (true) {
        val event = awaitPointerEvent()
        val sz = size
        // The screen is split at half its width, so with a width of 1080 a touch at x=540 counts
        // as right.
        val lDown = event.changes.any { it.pressed && it.position.x < sz.width / 2f }
        val rDown = event.changes.any { it.pressed && it.position.x >= sz.width / 2f }
        event.changes.forEach { c ->
            if (c.changedToDown()) {
                tryLaunchBall(gsRef.value)
                val now = System.currentTimeMillis()
                if (c.position.x < sz.width / 2f) {
                    if (lastLTap != 0L && now - lastLTap <= NUDGE_TAP_MS) {
                        nudgePinball(gsRef.value, 1)
                        lastLTap = 0L
                    } else { lastLTap = now }
                } else {
                    if (lastRTap != 0L && now - lastRTap <= NUDGE_TAP_MS) {
                        nudgePinball(gsRef.value, -1)
                        lastRTap = 0L
                    } else { lastRTap = now }
                }
            }
        }
        // Flippers follow which halves are currently held, not just new downs, so holding a finger
        // keeps them up; the left side drives two flippers.
        gsRef.value.apply {
            flipL.setActive(lDown); flipL2.setActive(lDown); flipR.setActive(rDown)
        }
        // Double-tap with both flipper buttons → vertical nudge
        val bothDown = lDown && rDown
        // Only the change into both-held counts, so keeping both held never repeats the nudge; two
        // such changes within 600 ms give a vertical nudge.
        if (bothDown && !bothWereDown) {
            val now = System.currentTimeMillis()
            if (lastBothDownTime != 0L && now - lastBothDownTime <= BOTH_TAP_MS) {
                nudgePinballVertical(gsRef.value)
                lastBothDownTime = 0L
            } else { lastBothDownTime = now }
        }
        bothWereDown = bothDown
    }
}
