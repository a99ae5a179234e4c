/*
 * Handles events of the live chat WebSocket and mirrors them into the model's flows: open, close
 * and failure toggle the connected flag, and each text frame is parsed as a JSON object whose type
 * field picks how a chat message, a viewer count, a system message or a kick is applied.
 */
package com.pellavio.app.ui

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import timber.log.Timber

class MainViewModelConnectLiveChatListener(private val model: MainViewModel) : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                model._isLiveChatConnected.value = true
            }
            /**
             * A frame that isn't valid JSON is logged and dropped; a missing or unknown type
             * matches no branch, since optString then yields an empty string, and changes nothing.
             */
            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    when (obj.optString("type")) {
                        "chat_message" -> {
                            val userId = obj.optString("user_id")
                            val name = obj.optString("user_name", "Anonym")
                            val msgText = obj.optString("text")
                            // A blank or missing image URL becomes null; any other value is passed
                            // through toAbsoluteUrl.
                            val imgUrl = obj.optString("profile_image_url", "").let { if (it.isBlank()) null else model.toAbsoluteUrl(it) }
                            val ts = obj.optString("timestamp")
                            val msg = com.pellavio.app.data.network.LiveChatMessage(userId, name, msgText, false, imgUrl, ts)
                            // Nur die letzten 200 Nachrichten behalten
                            model._liveChatMessages.value = (model._liveChatMessages.value + msg).takeLast(200)
                        }
                        "viewer_count" -> {
                            // A missing or non-numeric count sets the viewer count to 0.
                            val count = obj.optInt("count", 0)
                            model._liveViewerCount.value = count
                        }
                        "system_message" -> {
                            val msgText = obj.optString("text")
                            val msg = com.pellavio.app.data.network.LiveChatMessage("system", "System", msgText, true)
                            // Appending and then keeping the last 200 drops the oldest: with 200
                            // stored, the new one makes 201 and the first is removed.
                            model._liveChatMessages.value = (model._liveChatMessages.value + msg).takeLast(200)
                        }
                        "kicked" -> {
                            model.disconnectLiveChat()
                        }
                    }
                } catch (e: Exception) {
                    Timber.tag("LETHE_WS").e("LiveChat parse error: ${e.message}")
                }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                model._isLiveChatConnected.value = false
                Timber.tag("LETHE_WS").e("LiveChat WS failure: ${t.message}")
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                model._isLiveChatConnected.value = false
            }
        }
