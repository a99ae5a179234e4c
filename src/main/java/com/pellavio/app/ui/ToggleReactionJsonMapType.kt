package com.pellavio.app.ui

import com.google.gson.reflect.TypeToken

/** Gson-TypeToken für die Reaktions-Map in toggleReactionJson. */
class ToggleReactionJsonMapType : TypeToken<Map<String, List<String>>>()
