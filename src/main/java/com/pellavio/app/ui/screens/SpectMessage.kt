/*
 * File-private pair of a username and message text, compared by value.
 */
package com.pellavio.app.ui.screens

private data class SpectMessage(val username: String, val text: String)
