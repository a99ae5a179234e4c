/*
 * Offers three theme choices: follow the system, light, or dark.
 */
package com.pellavio.app.data.local

enum class ThemeMode { SYSTEM, LIGHT, DARK }
