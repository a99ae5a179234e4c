/*
 * Orders files by their name string alone, ignoring parent directories.
 */
package com.pellavio.app.ui

import java.io.File

class FileNameComparator<T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.name, o2.name)
    }
}
