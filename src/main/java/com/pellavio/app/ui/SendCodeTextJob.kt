/*
 * Writes code text to a file on the IO dispatcher, checks its size and uploads it to a chat, while
 * publishing upload status and loading state.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

// ─────────────────────────────────────────────────────────────────────────
// sendCodeText
// ─────────────────────────────────────────────────────────────────────────

private suspend fun MainViewModel.sendCodeTextJob(fileName: String, code: String, chatId: String, isGroup: Boolean)
{
        _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(0)
        _isLoading.value = true
        var codeFile: java.io.File? = null
        try {
            // Path separators, reserved characters and line breaks become underscores, so "a/b.kt"
            // gives "a_b.kt".
            val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_")
            codeFile = withContext(Dispatchers.IO) {
                createCodeFile(context, safeName, code)
            }
            if (codeFile!!.length() > MAX_UPLOAD_BYTES) {
                withContext(Dispatchers.IO) { codeFile?.delete() }
                _statusMessage.value = "Datei zu groß (max. 80 MB)"
                return
            }
            // Only the first 8000 characters go into the message text, so 9000 characters send
            // 8000 and flag the attachment as large.
            val isLargeCode = code.length > 8000
            val messageText = if (isLargeCode) code.substring(0, 8000) else code
            uploadCodeAttachment(chatId, fileName, codeFile!!, messageText, isLargeCode, isGroup)
        } catch (e: Exception) {
            withContext(Dispatchers.IO) {
                runCatching { codeFile?.delete() }
            }
            _statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
            Timber.tag("Chat").e(e, "sendCodeText failed")
        } finally {
            _mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
            _isLoading.value = false
        }

}
