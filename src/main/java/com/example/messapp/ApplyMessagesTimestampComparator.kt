package com.example.messapp

import java.util.Comparator

/**
 * Sorts newest first because b is compared to a; any non-ChatMessage element throws
 * ClassCastException.
 */
class ApplyMessagesTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as com.example.messapp.ChatMessage).timestamp,
        (a as com.example.messapp.ChatMessage).timestamp
    )
}
