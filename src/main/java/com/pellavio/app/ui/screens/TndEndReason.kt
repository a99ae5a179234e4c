/*
 * Reasons a match ended; the message collector sets PARTNER_LEFT.
 */
package com.pellavio.app.ui.screens

enum class TndEndReason { TIMER, PARTNER_LEFT, SOLO }
