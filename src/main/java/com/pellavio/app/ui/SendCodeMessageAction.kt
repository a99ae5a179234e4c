/*
 * Copies the content behind a picked URI into the app cache, rejects it when it exceeds the view
 * model's upload limit, builds a text preview of it and passes the copy to the view model's
 * code-attachment upload. Starting sets the upload status to Uploading(0) and loading to true, and
 * the finally block resets both on every exit, including the early size rejection.
 */
package com.pellavio.app.ui

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

class SendCodeMessageAction(
    private val viewModel: MainViewModel,
    private val uri: Uri,
    private val chatId: String,
    private val isGroup: Boolean
) {
    suspend operator fun invoke() {
        // Without a current user it returns before any status flow is changed.
        viewModel._currentUser.value ?: return
        viewModel._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Uploading(0)
        viewModel._isLoading.value = true
        var file: File? = null
        try {
            // The display name falls back to the URI's last path segment, then to "code.txt", when
            // the query returns null or has no name column.
            val displayName = viewModel.context.contentResolver.query(uri, null, null, null, null)
                ?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor.moveToFirst()
                    if (nameIndex >= 0) cursor.getString(nameIndex) else null
                } ?: uri.lastPathSegment ?: "code.txt"
            // Copy the picked content into the app cache so it can be measured and uploaded
            file = kotlinx.coroutines.withContext(Dispatchers.IO) {
                // File(displayName).name keeps only the final path component, so the copy lands
                // directly in cacheDir, and the timestamp prefix keeps repeated picks of one name
                // apart.
                val target = File(viewModel.context.cacheDir, "code_${System.currentTimeMillis()}_${File(displayName).name}")
                // When no stream opens, the target is returned uncreated and its length reads as
                // 0.
                viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                target
            }
            val fileSize = file.length()
            // An oversized copy is deleted before returning.
            if (fileSize > viewModel.MAX_UPLOAD_BYTES) {
                kotlinx.coroutines.withContext(Dispatchers.IO) { file.delete() }
                viewModel._statusMessage.value = "Datei zu groß (max. 80 MB)"
                viewModel._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
                return
            }
            val (codePreview, isTruncated) = kotlinx.coroutines.withContext(Dispatchers.IO) {
                // The preview is capped at 8000 characters.
                SendCodeMessagePreviewReader(file, 8000, fileSize)()
            }
            viewModel.uploadCodeAttachment(
                chatId = chatId,
                fileName = displayName,
                codeFile = file,
                codePreview = codePreview,
                codeTruncated = isTruncated,
                isGroup = isGroup
            )
        } catch (e: Exception) {
            // Removes a partial copy; file is still null if the failure came before the copy.
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                runCatching { file?.delete() }
            }
            viewModel._statusMessage.value = "Upload fehlgeschlagen: ${e.message}"
            Timber.tag("Chat").e(e, "sendCodeMessage failed")
        } finally {
            viewModel._mediaUploadStatus.value = MainViewModel.MediaUploadStatus.Idle
            viewModel._isLoading.value = false
        }
    }
}
