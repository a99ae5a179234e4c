/*
 * Ball states; the message collector picks one by its ordinal index.
 */
package com.pellavio.app.ui.screens

enum class TndBallState { PLAYING, SCORED, MISSED }
