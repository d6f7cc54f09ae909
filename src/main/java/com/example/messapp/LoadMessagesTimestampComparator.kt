package com.example.messapp

/**
 * Sorts oldest first because a is compared to b.
 */
class LoadMessagesTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
