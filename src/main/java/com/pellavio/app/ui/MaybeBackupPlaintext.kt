/*
 * Delegates straight to backupPlaintextNow with the same message id, plaintext and optional group
 * id.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.maybeBackupPlaintext(messageId: String, plaintext: String, groupId: String?) {
        backupPlaintextNow(messageId, plaintext, groupId)
    }
