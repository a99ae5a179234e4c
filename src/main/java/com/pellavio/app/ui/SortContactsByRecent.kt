package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity

/** Sortiert Kontakte nach der Reihenfolge der zuletzt Kontaktierten; übrige behalten ihre Reihenfolge dahinter. */
internal fun sortContactsByRecent(
    contacts: List<ContactEntity>,
    recentUserIds: List<String>
): List<ContactEntity> {
    // Duplicate IDs keep their last index: [a, b, a] gives a 2, b 1.
    val recentRank: Map<String, Int> = recentUserIds.withIndex().associate { (index, id) -> id to index }
    // The sort is stable, so unranked contacts keep their input order at the end.
    return contacts.sortedBy { contact -> recentRank[contact.userId] ?: Int.MAX_VALUE }
}
