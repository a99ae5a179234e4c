package com.pellavio.app.ui.screens

// Default content type for grid items: every item maps to null.
internal val NullGridContentType: (Any?) -> Any? = { null }
