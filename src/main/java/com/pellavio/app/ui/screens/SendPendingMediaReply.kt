/*
 * Crops the picked image, then either stores the pending reply and opens the image editor, or
 * sends the cropped image directly. A direct send goes as a group or single-chat media message
 * carrying the reply's content, sender, media type and message id.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.sendGroupMediaMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Moved out of ChatScreen */
internal suspend fun sendPendingMediaReply(onNavigateToImageEditor: ((Uri) -> Unit)?, viewModel: MainViewModel, reply: MainViewModel.PendingMediaReply, isGroup: Boolean, chatId: String, uri: Uri, context: Context) {
                                            // Cropping runs on the IO dispatcher so the crop work
                                            // stays off the caller's dispatcher.
                                            val editorUri = withContext(Dispatchers.IO) { croppedUri(uri, context) }
                                            if (onNavigateToImageEditor != null) {
                                                // The editor receives only the URI, so the reply
                                                // details are saved in the view model before
                                                // navigating.
                                                viewModel.setPendingMediaReply(reply.content, reply.senderId, reply.mediaType, reply.messageId)
                                                onNavigateToImageEditor(editorUri)
                                            } else if (isGroup) {
                                                viewModel.sendGroupMediaMessage("image", chatId, editorUri, reply.content, reply.senderId, reply.mediaType, reply.messageId)
                                            } else {
                                                viewModel.sendMediaMessage(chatId, editorUri, "image", reply.content, reply.senderId, reply.mediaType, reply.messageId)
                                            }
                                        }
