/*
 * Sets each given local message's important flag to star, one call per id.
 */
package com.pellavio.app.ui

private suspend fun MainViewModel.starMessagesLoop(
    localIds: Set<Long>,
    star: Boolean,
) {
    for (id in localIds) {
        messageDao.setImportant(id, star)
    }
}
