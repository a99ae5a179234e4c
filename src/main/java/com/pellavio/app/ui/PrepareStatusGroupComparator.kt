package com.pellavio.app.ui

import com.pellavio.app.data.local.StatusEntity

/** Sortiert Status einer Gruppe aufsteigend nach createdAt. */
fun prepareStatusGroupComparator(): Comparator<StatusEntity> = compareBy { it.createdAt }
