/*
 * Gson type token describing a map from string keys to string lists.
 */
package com.pellavio.app.ui

import com.google.gson.reflect.TypeToken

private class ReactionHasUserTypeToken : TypeToken<Map<String, List<String>>>()
