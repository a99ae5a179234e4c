/*
 * Keeps one play counter per key in a private SharedPreferences file; count reads it and increment
 * raises it.
 */
package com.pellavio.app

import android.content.Context

object MusicPlayCountStore {
    private const val PREFS = "lethe_music_play_counts"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun increment(context: Context, key: String?) {
        val id = key?.takeIf { it.isNotBlank() } ?: return
        val p = prefs(context)
        // Null or blank keys return early and count gives 0 for them; an unseen key reads as 0, so
        // its first increment stores 1.
        val next = p.getInt(id, 0) + 1
        p.edit().putInt(id, next).apply()
    }

    fun count(context: Context, key: String?): Int {
        val id = key?.takeIf { it.isNotBlank() } ?: return 0
        return prefs(context).getInt(id, 0)
    }
}
