/*
 * Names seven permission values: video and audio calls, sending media, sparks, nearby, games and
 * VIP.
 */
package com.pellavio.app.ui

enum class ChildPermission { VIDEO_CALL, AUDIO_CALL, SEND_MEDIA, VIEW_SPARKS, USE_NEARBY, PLAY_GAMES, VIP }
