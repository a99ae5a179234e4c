package com.pellavio.app.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hosts the Lethe account authenticator for the Android account manager. */
class LetheAuthenticatorService : Service() {
    private lateinit var authenticator: LetheAccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = LetheAccountAuthenticator(this)
    }

    /**
     * onCreate always runs before onBind, so the lateinit authenticator is set by then.
     */
    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
