/*
 * Shows a short toast with the exception's message appended, which prints as null when the message
 * is absent.
 */
package com.pellavio.app.ui.screens

import android.widget.Toast

/** Moved out of ChatScreen */
internal suspend fun showChatExportFailedToast(context: android.content.Context, e: Exception) {
                        Toast.makeText(context, "Export fehlgeschlagen: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
