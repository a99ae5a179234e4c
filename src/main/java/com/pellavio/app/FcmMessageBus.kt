package com.pellavio.app

import com.pellavio.app.data.network.WebSocketMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Reicht Ereignisse aus dem Push-Empfang (FCM, Iris) an die laufende App weiter; die
 * [com.pellavio.app.ui.MainViewModel] sammelt sie (listenForNewMessageSenders, listenForCallCancellations,
 * listenForCallWakeRequests, listenForHandshakeRenewRequests, listenForWebSocketMessages).
 */
object FcmMessageBus {
    private val _newMessageSenderIds = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /** Absender- oder Gruppen-ID, deren neue Nachrichten nachgeladen werden sollen. */
    val newMessageSenderIds: SharedFlow<String> = _newMessageSenderIds.asSharedFlow()

    private val _callCancelledCallerIds = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Anrufer, die vor der Annahme aufgelegt haben. */
    val callCancelledCallerIds: SharedFlow<String> = _callCancelledCallerIds.asSharedFlow()

    private val _callWakeRequests = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Anrufer-ID eines Anruf-Pushs; der Anruf selbst liegt im [IncomingCallStore]. */
    val callWakeRequests: SharedFlow<String> = _callWakeRequests.asSharedFlow()

    // Replay 1: ein Vorschlag, der ankommt, solange niemand sammelt, wartet bis zum Verbrauch.
    private val _handshakeRenewRequests = MutableSharedFlow<Map<String, String>>(replay = 1)
    /** Handshake-Erneuerung (from_user_id, from_fake_number, from_name, requester_public_key). */
    val handshakeRenewRequests: SharedFlow<Map<String, String>> = _handshakeRenewRequests.asSharedFlow()

    private val _socketEvents = MutableSharedFlow<WebSocketMessage>(extraBufferCapacity = 64)
    /** Ereignisse des Chat-WebSockets, die als Push kamen, solange er zu war (z. B. ICE-Kandidaten). */
    val socketEvents: SharedFlow<WebSocketMessage> = _socketEvents.asSharedFlow()

    fun emitNewMessage(senderId: String) { _newMessageSenderIds.tryEmit(senderId) }
    fun emitCallCancelled(callerId: String) { _callCancelledCallerIds.tryEmit(callerId) }
    fun emitCallWake(callerId: String) { _callWakeRequests.tryEmit(callerId) }
    fun emitHandshakeRenew(data: Map<String, String>) { _handshakeRenewRequests.tryEmit(data) }
    fun emitSocketEvent(event: WebSocketMessage) { _socketEvents.tryEmit(event) }

    /** Der wartende Vorschlag ist übernommen und wird keinem weiteren Sammler mehr gezeigt. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun consumeHandshakeRenew() { _handshakeRenewRequests.resetReplayCache() }
}
