package com.pellavio.app.ui

import android.content.Context

/** So lange bleibt ein zurückgestelltes Update still (das Symbol in der Leiste holt es zurück). */
internal const val UPDATE_SNOOZE_MS = 24 * 60 * 60 * 1000L

/**
 * "Später" im Update-Dialog: der Dialog schließt und erscheint beim App-Start erst nach
 * [UPDATE_SNOOZE_MS] wieder (siehe [checkForUpdate]); das Update selbst bleibt über
 * [MainViewModel.reshowUpdateDialog] erreichbar.
 */
fun MainViewModel.snoozeUpdate() {
    context.getSharedPreferences("lethe_update", Context.MODE_PRIVATE).edit()
        .putLong("snoozed_until", System.currentTimeMillis() + UPDATE_SNOOZE_MS)
        .apply()
    _updateInfo.value = null
}
