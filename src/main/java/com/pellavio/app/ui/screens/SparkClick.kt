/*
 * Returns a click handler that navigates to the spark's id, then runs onDismiss.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.CreatorContentResponse

private fun SparkClick(spark: CreatorContentResponse, onNavigateToSpark: (String) -> Unit, onDismiss: () -> Unit) = { onNavigateToSpark(spark.id); onDismiss() }
