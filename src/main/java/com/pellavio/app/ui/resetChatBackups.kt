/*
 * Hands off to the message DAO's resetAllBackedUp as a suspending call, so it must run inside a
 * coroutine.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.resetChatBackups() {
        messageDao.resetAllBackedUp()
    }
