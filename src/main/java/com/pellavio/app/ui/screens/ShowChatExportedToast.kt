/*
 * Shows a short toast confirming the chat export.
 */
package com.pellavio.app.ui.screens

import android.widget.Toast

/** Moved out of ChatScreen */
internal suspend fun showChatExportedToast(context: android.content.Context) {
                        Toast.makeText(context, "Chat exportiert", Toast.LENGTH_SHORT).show()
                    }
