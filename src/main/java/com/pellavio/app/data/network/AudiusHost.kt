package com.pellavio.app.data.network

/**
 * Die Adresse des Audius-Katalogs. Ein eigener Heimserver (Self-Hosting) beantwortet auch die
 * Katalogsuche; solange keiner eingestellt ist, gehen die Anfragen an die Standardadresse des
 * Dienstes (siehe AudiusModule).
 */
object AudiusHost : ServiceHost()
