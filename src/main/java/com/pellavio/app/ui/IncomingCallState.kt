/*
 * Carries an incoming call's caller details and SDP offer; by default it is a one-to-one video
 * call, with group fields empty or null.
 */
package com.pellavio.app.ui

data class IncomingCallState(
    val callerId: String,
    val callerName: String,
    val callerImageUrl: String?,
    val sdpOffer: String,
    val callType: String = "VIDEO",
    val isGroupCall: Boolean = false,
    val groupParticipants: List<Pair<String, String>> = emptyList(),
    val groupId: String? = null,
    val groupName: String? = null,
)
