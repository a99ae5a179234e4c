package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Lesen und Setzen der Textfarbe und Schrift im Text-Werkzeug des Spark-Editors.

/** Die gewählte Textfarbe, mit der ein Farbfeld verglichen wird. */
internal fun sparkAddEditorScreenLambda148(spTextColor: MutableState<Color>): Color = spTextColor.value

/** Der Index der gewählten Schrift in FONT_NAMES. */
internal fun sparkAddEditorScreenLambda151(spTextFontIndex: MutableIntState): Int = spTextFontIndex.intValue

/** Ein Tippen auf ein Farbfeld wählt dessen Farbe. */
internal typealias ColorPickHandler = SparkTextColorTapDetector

/** Ein Tippen auf eine Schrift wählt ihren Index. */
internal typealias FontPickHandler = SparkTextFontTapDetector
