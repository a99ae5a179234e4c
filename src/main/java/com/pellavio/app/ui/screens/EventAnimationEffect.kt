/*
 * Waits for the first event value other than "none". For "halloween" or "xmas" it counts calls in
 * shared preferences and sets the overlay only once the count reaches a random stored threshold of
 * 2 to 4. It then resets both values.
 */
package com.pellavio.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

suspend fun eventAnimationEffect(context: Context, eventAnimation: State<String?>, activeEventOverlay: MutableState<String?>) {
    // first() suspends until a non-"none" value arrives. A null passes the filter but matches
    // neither event, so the call then ends with no effect.
    EventFilterFlow(snapshotFlow { eventAnimation.value })
        .first()
        .let {
        if (it == "halloween" || it == "xmas") {
            val prefs = context.getSharedPreferences("lethe_app_prefs", Context.MODE_PRIVATE)
            val countKey = "${it}_anim_count"
            val threshKey = "${it}_anim_threshold"   // randomly generated and stored per event

            // The count includes the current call. The stored value holds earlier calls that did
            // not show the overlay.
            val count = prefs.getInt(countKey, 0) + 1

            // Generate a random target (2–4) if none is stored yet
            val threshold = if (prefs.contains(threshKey)) {
                // The default of 3 applies only if the key is stored without an int value.
                prefs.getInt(threshKey, 3)
            } else {
                val newTarget = (2..4).random()
                prefs.edit().putInt(threshKey, newTarget).apply()
                newTarget
            }

            // With threshold 3, calls one and two store counts 1 and 2, and call three resets the
            // count and shows the overlay.
            if (count < threshold) {
                prefs.edit().putInt(countKey, count).apply()
            } else {
                // Show the overlay and reset both counter and target
                prefs.edit()
                    .putInt(countKey, 0)
                    .putInt(threshKey, (2..4).random())
                    .apply()
                activeEventOverlay.value = it
            }
        }
    }
}
