/*
 * Holds the account type and account name strings as compile-time constants.
 */
@file:JvmName("LetheAuthenticatorServiceKt")

package com.pellavio.app.contacts

const val LETHE_ACCOUNT_TYPE = "com.Lethe.app"

const val LETHE_ACCOUNT_NAME = "Lethe"
