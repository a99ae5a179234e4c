/*
 * Reusable navigation options lambda that sets launchSingleTop, as ContentItemClick does inline
 * for the Sparks feed.
 */
package com.pellavio.app.ui.screens

object `SparksFeedNavOptions` : kotlin.jvm.functions.Function1<androidx.navigation.NavOptionsBuilder, kotlin.Unit> {
	override fun invoke(builder: androidx.navigation.NavOptionsBuilder): kotlin.Unit {
		builder.launchSingleTop = true
	}
}
