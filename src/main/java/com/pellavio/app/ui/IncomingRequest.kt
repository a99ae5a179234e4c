/*
 * Holds an incoming request's sender number and name plus a contact entry id.
 */
package com.pellavio.app.ui

data class IncomingRequest(
    val fromFakeNumber: String,
    val fromName: String,
    val contactEntryId: String,
)
