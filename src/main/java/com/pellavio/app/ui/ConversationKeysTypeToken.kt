/*
 * Gives Gson the Map<String, String> type that erasure would otherwise hide.
 */
package com.pellavio.app.ui

import com.google.gson.reflect.TypeToken

internal class ConversationKeysTypeToken : TypeToken<Map<String, String>>()
