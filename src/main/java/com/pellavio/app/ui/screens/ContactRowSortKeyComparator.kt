package com.pellavio.app.ui.screens

import java.util.Locale

/** Orders contact rows by their sort key, ignoring case. */
internal class ContactRowSortKeyComparator : Comparator<ContactRowEntry> {
    /**
     * Locale.ROOT keeps the order the same whatever the device language is.
     */
    override fun compare(a: ContactRowEntry, b: ContactRowEntry): Int =
        compareValues(a.sortKey.lowercase(Locale.ROOT), b.sortKey.lowercase(Locale.ROOT))
}
