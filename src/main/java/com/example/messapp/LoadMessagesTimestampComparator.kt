package com.example.messapp

import java.util.Comparator

/**
 * Sorts oldest first because a is compared to b; every element must be a ChatMessage.
 */
class LoadMessagesTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as com.example.messapp.ChatMessage).timestamp,
        (b as com.example.messapp.ChatMessage).timestamp
    )
}
