/*
 * Compares generic elements by a nullable String key, for sorting.
 */
package dev.fenbetra.emotion.ui

import java.util.Comparator

// Orders triples by their first element, a nullable String.
class StudioProgressSortedByComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        fun key(x: T): String? = (x as Triple<*, *, *>).first as String?

        return compareValues(key(a), key(b))
    }
}
