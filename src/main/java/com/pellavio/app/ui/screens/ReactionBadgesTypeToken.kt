/*
 * A Gson type token that keeps the generic type Map<String, List<String>> for deserialization.
 */
package com.pellavio.app.ui.screens

import com.google.gson.reflect.TypeToken

class ReactionBadgesTypeToken : TypeToken<Map<String, List<String>>>()
