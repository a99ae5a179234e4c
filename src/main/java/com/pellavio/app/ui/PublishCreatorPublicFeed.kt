package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse

/** Setzt den Public Feed auf die übergebene Liste und ruft danach [onDone] auf. */
fun MainViewModel.publishCreatorPublicFeed(items: List<CreatorContentResponse>, onDone: () -> Unit) {
    // The feed is assigned before onDone, so the callback already sees the new list.
    _creatorPublicFeed.value = items
    onDone()
}
