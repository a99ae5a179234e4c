/*
 * Loads one older page of media for a chat, from the group or the direct endpoint, and prepends it
 * to the model's older-items list as MessageEntity rows. It also updates the has-more and loading
 * flags. Loading is set at the start and cleared in the finally block, so it drops on failure as
 * well.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.MessageEntity
import timber.log.Timber

    internal class LoadMoreChatMediaCoroutine(
        private val model: MainViewModel,
        private val isGroup: Boolean,
        private val chatId: String,
        private val oldestLoadedId: String,
        ) {
        suspend operator fun invoke() {
            model._chatMediaLoading.value = true
            try {
                try {
                    // One extra item is requested to detect further pages. With a page size of 30,
                    // it asks for 31; if 31 come back, hasMore is true and the first item is
                    // dropped.
                    val pageSize = model.CHAT_MEDIA_PAGE_SIZE + 1
                    val response = if (isGroup)
                        model.apiService.getGroupChatMedia(chatId, pageSize, oldestLoadedId)
                    else
                        model.apiService.getChatMedia(chatId, pageSize, oldestLoadedId)
                    // A failed response ends paging; the finally block still clears the loading
                    // flag.
                    if (!response.isSuccessful) { model._chatMediaHasMore.value = false; return }
                    val older = response.body() ?: emptyList()
                    val hasMore = older.size > model.CHAT_MEDIA_PAGE_SIZE
                    val page = if (hasMore) older.drop(1) else older
                    model._chatMediaHasMore.value = hasMore
                    val entities = page.map { item ->
                        val ts = item.timestamp ?: ""
                        // The timestamp is parsed with a fixed pattern in the US locale. A missing
                        // or unparsable value becomes 0.
                        val tsMs = if (ts.isEmpty()) 0L else try {
                            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                                .parse(ts)?.time ?: 0L
                        } catch (_: Exception) { 0L }
                        // localId is minus the absolute ID hash, minus one, so it is always -1 or
                        // lower. A hash of 5 gives -6.
                        MessageEntity(
                            localId = -kotlin.math.abs(item.id.hashCode().toLong()) - 1L,
                            messageId = item.id,
                            chatId = chatId,
                            senderId = item.senderId,
                            receiverId = item.receiverId,
                            content = null,
                            mediaUrl = item.mediaUrl,
                            mediaType = item.mediaType,
                            timestamp = tsMs,
                            isSent = false,
                            reaction = item.reaction,
                            isPinned = item.isPinned
                        )
                    }
                    // vor die bestehenden anfügen
                    model._chatMediaOlderItems.value = entities + model._chatMediaOlderItems.value
                } catch (e: Exception) {
                    // The error is logged with the chatId. The has-more flag and the item list are
                    // left as they were.
                    Timber.tag("Chat").e(e, "loadMoreChatMedia fehlgeschlagen für $chatId")
                }
            } finally {
                model._chatMediaLoading.value = false
            }
        }
    }
