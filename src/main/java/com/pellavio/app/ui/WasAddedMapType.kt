package com.pellavio.app.ui

import com.google.gson.reflect.TypeToken

/** Gson-Typ-Token für Map<String, List<String>> (wasAdded). */
internal class WasAddedMapType : TypeToken<Map<String, List<String>>>()
