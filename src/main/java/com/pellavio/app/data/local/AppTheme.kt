package com.pellavio.app.data.local

/**
 * Visual style of the app. Stored by name, so renaming a constant resets it to MATERIAL.
 */
enum class AppTheme { MATERIAL, GLOSSY_MORPH }
