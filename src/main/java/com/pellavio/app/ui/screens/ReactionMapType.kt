package com.pellavio.app.ui.screens

import com.google.gson.reflect.TypeToken

/** Gson-TypeToken für Map<String, List<String>> */
class ReactionMapType : TypeToken<Map<String, List<String>>>()
