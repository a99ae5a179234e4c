package com.pellavio.app.ui

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

// Gson-Typ fuer die in den Prefs gespeicherten Partner-UMKs (Map<String, String>)
internal val partnerUmksPrefsType: Type = object : TypeToken<Map<String, String>>() {}.type
