package com.pellavio.app.ui

/** Entfernt alle Einträge aus dem Public Feed. */
fun MainViewModel.clearCreatorPublicFeed() { _creatorPublicFeed.value = emptyList() }
